/*
 * Sends quota lookups and quota-consume calls to one fixed HTTPS origin on a single background
 * thread, with the WebView cookies for that URL attached. Each outcome goes back as a JSON object
 * to the callback given at construction, posted on the main looper. request records each task's
 * Future in pending under its id. The delivery post and cancel, clear and close all remove entries
 * from pending. A result is handed over only if its Future is still the one recorded, so
 * cancelling or re-requesting an id drops the older answer.
 */
package pl.zenretro.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceQuota {
    private static final String ORIGIN = "https://app.voicebridge.example";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With one thread, requests run one at a time in submission order, so a slow fetch holds back
     * later ones by up to its timeouts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps each request id to the Future of its newest task. Entries leave on delivery, cancel or
     * clear.
     */
    private final Map<String, Future<?>> pending = new HashMap<>();
    private final BiConsumer<String, JSONObject> complete;

    DeviceQuota(BiConsumer<String, JSONObject> complete) { this.complete = complete; }

    void request(String id, String path) {
        // Only these two exact paths pass. Any other path is answered at once, on the calling
        // thread, with a failure object and no network use.
        if (!path.equals("/api/tts/quota") && !path.equals("/api/tts/quota/consume")) {
            complete.accept(id, failure("Nieprawidłowe żądanie limitu TTS.")); return;
        }
        // Drops any earlier task under the same id so that only the newest request for an id can
        // deliver.
        cancel(id);
        // Read on the calling thread before submitting. A null result means no cookies exist, and
        // fetch then omits the Cookie header.
        String cookies = CookieManager.getInstance().getCookie(ORIGIN + path);
        // The one-slot array lets the task's lambda refer to the Future that submit returns, which
        // exists only after the lambda is built.
        Future<?>[] future = new Future<?>[1];
        future[0] = worker.submit(() -> {
            JSONObject result = fetch(path, cookies);
            main.post(() -> {
                // Delivers only while this task is still the one pending under the id, so a cancel,
                // clear or newer request that runs before this post suppresses the result.
                if (pending.remove(id, future[0])) complete.accept(id, result);
            });
        });
        // The delivery post removes this entry by identity, so the id must map to this exact
        // Future for the result to reach the callback.
        pending.put(id, future[0]);
    }

    /**
     * Uses GET for the quota path and POST with an empty JSON object for the consume path. Returns
     * ok, status, the parsed payload and an error text, or a failure object on any I/O or parse
     * error.
     */
    private static JSONObject fetch(String path, String cookies) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
            // Connect and read each get 8 seconds, so a stalled server ends in the failure object
            // rather than blocking the worker.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            // Redirects are not followed. A 3xx status counts as not ok, and its body is read from
            // the error stream.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            // The path was already limited to two values, so this suffix test picks exactly the
            // consume call.
            boolean consume = path.endsWith("/consume");
            if (consume) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                // The body "{}" is 2 bytes, so the request is sent with a fixed length of 2.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            JSONObject payload;
            // Non-2xx replies are read from the error stream, which can be null. The null case
            // throws and becomes the failure object.
            try (InputStream input = ok ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new IOException("Empty quota response");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int read;
                while ((read = input.read(data)) != -1) {
                    // The interrupt check lets cancel(true) stop reading between chunks. The size
                    // check caps the body at 65,536 bytes: with 65,000 bytes buffered, a
                    // 4,096-byte read gives 69,096 and aborts.
                    if (Thread.currentThread().isInterrupted() || buffer.size() + read > 65_536) {
                        throw new IOException("Quota response interrupted or too large");
                    }
                    buffer.write(data, 0, read);
                }
                // The body must be a JSON object. An empty, array or plain-text body throws
                // JSONException and yields the failure object.
                payload = new JSONObject(buffer.toString("UTF-8"));
            }
            // Carries the payload's own "error" text if present, else a default message. The field
            // is set even when ok is true.
            return new JSONObject().put("ok", ok).put("status", status).put("payload", payload)
                    .put("error", payload.optString("error", "Nie udało się sprawdzić limitu TTS."));
        } catch (IOException | JSONException ignored) {
            return failure("Nie udało się połączyć z serwerem limitów TTS.");
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds an object with only ok=false and the message. JSONException cannot arise for these
     * keys and values, so it is rethrown unchecked.
     */
    private static JSONObject failure(String message) {
        try { return new JSONObject().put("ok", false).put("error", message); }
        catch (JSONException unexpected) { throw new IllegalArgumentException(unexpected); }
    }

    void cancel(String id) {
        // Removing the entry first means a delivery already posted for this task finds no match
        // and drops its result, even if the fetch had finished.
        Future<?> future = pending.remove(id);
        if (future != null) future.cancel(true);
    }

    /**
     * Cancels every pending task and forgets them. The executor stays usable for later requests.
     */
    void clear() {
        for (Future<?> future : pending.values()) future.cancel(true);
        pending.clear();
    }

    /**
     * shutdownNow interrupts the running fetch and discards queued ones. Any request after this
     * fails at submit with RejectedExecutionException.
     */
    void close() { clear(); worker.shutdownNow(); }
}
