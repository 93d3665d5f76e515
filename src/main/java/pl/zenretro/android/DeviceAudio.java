/*
 * Fetches synthesized speech for one message at a time from a remote endpoint, plays it with
 * MediaPlayer, and reports each message's outcome at most once through complete. synthesize
 * replaces any current Playback and downloads on a single worker thread. The WAV file is then
 * handed to the main Looper, where prepare, focus, resume and deadline callbacks run. Each
 * callback checks that its Playback is still the current one, so results for a replaced or cleared
 * request are dropped. Teardown goes through clear, which nulls playback first and then releases
 * the timers, worker job, player, audio focus and temp file together.
 */
package pl.zenretro.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceAudio {
	private static final String ENDPOINT = "https://app.tts-service.example/api/tts/synthesize";
	private static final String ORIGIN = "https://app.tts-service.example";
	/**
	 * Cap on WAV bytes copied to the cache file; copy throws once it is passed.
	 */
	private static final int MAX_AUDIO_BYTES = 6_000_000;

	private final Context context;
	private final SpeechFocus focus;
	/**
	 * Receives the message id and a JSON result, either ok:true or an error text, optionally with
	 * HTTP status and the server's parsed payload.
	 */
	private final BiConsumer<String, JSONObject> complete;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Playback playback;

	DeviceAudio(Context context, SpeechFocus focus,
		BiConsumer<String, JSONObject> complete) {
		this.context = context;
		this.focus = focus;
		this.complete = complete;
	}

	void synthesize(String id, String text, String voice, float rate, float volume) {
		// The replaced message still gets a result, reported as interrupted, before the new one
		// starts.
		if (playback != null) finish(playback, "Przerwano odtwarzanie.");
		if (text.isEmpty() || text.length() > 4096
				|| !voice.matches("[a-zA-Z0-9_-]{1,64}")) {
			complete.accept(id, payload("error", "Nieprawidłowa wiadomość lub głos."));
			return;
		}
		// The WebView cookies for the endpoint are captured here and sent with the POST; when
		// null, no Cookie header is set.
		String cookieHeader = CookieManager.getInstance().getCookie(ENDPOINT);
		Playback active = new Playback(id);
		playback = active;
		// This deadline covers the download; play() replaces it once the file arrives.
		setDeadline(active, 35_000);
		active.job = worker.submit(() -> download(active, text, voice, rate,
			volume, cookieHeader));
	}

	private void download(Playback active, String text, String voice, float rate,
		float volume, String cookieHeader) {
		File clip = null;
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) endpoint().openConnection();
			// An interrupt means clear() cancelled the job, and that Playback is no longer
			// current, so nothing is posted.
			if (Thread.currentThread().isInterrupted()) return;
			connection.setConnectTimeout(8_000);
			connection.setReadTimeout(20_000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "audio/wav");
			connection.setRequestProperty("Origin", ORIGIN);
			if (cookieHeader != null) {
				connection.setRequestProperty("Cookie", cookieHeader);
			}
			// Volume is not sent; play() applies it locally.
			byte[] body = new JSONObject().put("text", text)
				.put("voice", voice).put("rate", rate).toString()
				.getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(body.length);
			try (var output = connection.getOutputStream()) {
				output.write(body);
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				JSONObject error = payload("error",
					"Głos serwerowy jest chwilowo niedostępny.");
				error.put("status", status);
				// Up to 32 KiB of the server's error body is attached if it parses as JSON, and
				// its error text replaces the generic one only when present; read or parse
				// failures keep the generic error.
				try (var errorStream = connection.getErrorStream()) {
					if (errorStream != null) {
						var detail = new ByteArrayOutputStream();
						copy(errorStream, detail, 32 * 1024);
						JSONObject parsed = new JSONObject(detail.toString("UTF-8"));
						error.put("error", parsed.optString("error", error.optString("error")));
						error.put("payload", parsed);
					}
				} catch (IOException | JSONException ignored) {
				}
				main.post(() -> finish(active, error));
				return;
			}
			clip = File.createTempFile("czatbox-voice-", ".wav", context.getCacheDir());
			try (var input = connection.getInputStream();
					var output = new FileOutputStream(clip)) {
				copy(input, output, MAX_AUDIO_BYTES);
			}
			// clip is reassigned below, so the lambda needs this final copy.
			File ready = clip;
			main.post(() -> play(active, ready, volume));
			// play() now owns the file and deletes it when done
			clip = null;
		} catch (IOException | JSONException error) {
			main.post(() -> finish(active, "Nie udało się pobrać głosu serwerowego."));
		} finally {
			if (connection != null) connection.disconnect();
			// A partial or unhanded file is deleted here after failure or interrupt; after handoff
			// clip is null and nothing is removed.
			remove(clip);
		}
	}

	private static URL endpoint() {
		try {
			return new URL(ENDPOINT);
		} catch (MalformedURLException error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * total is checked before writing, so a chunk that would cross the limit is never written:
	 * with limit 32768 and full 16384-byte reads, the third read throws. The interrupt check lets
	 * cancel(true) stop a running copy.
	 */
	private static void copy(InputStream input, OutputStream output, int limit)
		throws IOException {
		byte[] buffer = new byte[16 * 1024];
		int total = 0;
		int count;
		while ((count = input.read(buffer)) != -1) {
			total += count;
			if (total > limit || Thread.currentThread().isInterrupted()) {
				throw new IOException("Audio limit");
			}
			output.write(buffer, 0, count);
		}
	}

	private void play(Playback active, File clip, float volume) {
		// Another message started or clear() ran during the download, and nothing else owns this
		// file, so it is deleted here.
		if (playback != active) {
			remove(clip);
			return;
		}
		active.clip = clip;
		try {
			active.player = new MediaPlayer();
			active.player.setAudioAttributes(SpeechFocus.ATTRIBUTES);
			active.player.setDataSource(clip.getAbsolutePath());
			active.player.setVolume(volume, volume);
			active.player.setOnPreparedListener(player -> start(active));
			active.player.setOnCompletionListener(player ->
				finish(active, payload("ok", true)));
			active.player.setOnErrorListener((player, what, extra) -> {
				finish(active, "Nie udało się odtworzyć głosu.");
				return true;
			});
			// Preparation gets 10 seconds before the message times out.
			setDeadline(active, 10_000);
			active.player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException error) {
			finish(active, "Nie udało się odtworzyć głosu.");
		}
	}

	private void start(Playback active) {
		if (playback != active) return;
		try {
			if (focus.acquire(change -> onFocusChanged(active, change))) {
				active.player.start();
				// Remaining play time plus 8 s, clamped to 10–180 s: a 5000 ms clip at position 0
				// gives 13000 ms, and a 200000 ms clip gives 180000 ms.
				setDeadline(active, Math.min(180_000L,
					Math.max(10_000L, active.player.getDuration()
					- active.player.getCurrentPosition() + 8_000L)));
			} else {
				finish(active, "Android chwilowo wstrzymuje odtwarzanie dźwięku.");
			}
		} catch (IllegalStateException error) {
			finish(active, "Nie udało się odtworzyć głosu.");
		}
	}

	private void onFocusChanged(Playback active, int change) {
		if (playback != active) return;
		try {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				// Regaining focus cancels the pending retry and resumes directly, keeping the
				// current deadline.
				cancelResume(active);
				active.player.start();
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					|| change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				if (active.player.isPlaying()) active.player.pause();
				// While a resume is queued, further transient losses add nothing.
				if (active.resume != null) return;
				active.resume = () -> {
					active.resume = null;
					if (active.retried) {
						finish(active, "Inna aplikacja wstrzymała odtwarzanie.");
					} else {
						active.retried = true;
						start(active);
					}
				};
				// The first transient loss retries start() after 400 ms; once retried is set, the
				// next loss waits 1800 ms and then ends the message with an error.
				main.postDelayed(active.resume, active.retried ? 1_800 : 400);
			} else if (change == AudioManager.AUDIOFOCUS_LOSS) {
				finish(active, "Inna aplikacja przerwała odtwarzanie.");
			}
		} catch (IllegalStateException error) {
			finish(active, "Nie udało się wznowić głosu.");
		}
	}

	private void cancelResume(Playback active) {
		if (active.resume != null) main.removeCallbacks(active.resume);
		active.resume = null;
	}

	private void setDeadline(Playback active, long milliseconds) {
		if (active.deadline != null) main.removeCallbacks(active.deadline);
		// Each call replaces the previous timeout, so only the latest one can fire.
		active.deadline = () -> finish(active, "Przekroczono czas odczytu wiadomości.");
		main.postDelayed(active.deadline, milliseconds);
	}

	void stop(String id) {
		if (playback != null && id.equals(playback.id)) clear();
	}

	void clear() {
		Playback active = playback;
		if (active == null) return;
		playback = null;
		if (active.deadline != null) main.removeCallbacks(active.deadline);
		cancelResume(active);
		// cancel(true) interrupts the worker, which download and copy both check.
		if (active.job != null) active.job.cancel(true);
		if (active.player != null) {
			// Focus is released whenever a player was created, whether or not start() acquired it.
			active.player.release();
			focus.release();
		}
		remove(active.clip);
	}

	void close() {
		clear();
		// After clear, the executor is stopped and its running download interrupted; it takes no
		// new jobs.
		worker.shutdownNow();
	}

	private static void remove(File file) {
		// A file that cannot be deleted now is scheduled for deletion when the VM exits.
		if (file != null && !file.delete()) file.deleteOnExit();
	}

	private static JSONObject payload(String key, Object value) {
		try {
			return new JSONObject().put(key, value);
		} catch (JSONException error) {
			throw new IllegalArgumentException(error);
		}
	}

	private void finish(Playback active, String error) {
		finish(active, payload("error", error));
	}

	private void finish(Playback active, JSONObject result) {
		// Stale calls are ignored, for example a deadline or completion for a message already
		// replaced.
		if (playback != active) return;
		clear();
		complete.accept(active.id, result);
	}

	/**
	 * Per-message state; callbacks compare this object by identity, not id, so two requests
	 * sharing an id stay distinct.
	 */
	private static final class Playback {
		final String id;
		Future<?> job;
		File clip;
		MediaPlayer player;
		Runnable deadline;
		Runnable resume;
		boolean retried;

		Playback(String id) {
			this.id = id;
		}
	}
}
