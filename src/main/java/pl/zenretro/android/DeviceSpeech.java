/*
 * Connects one WebView message port to on-device services: the system text-to-speech engine,
 * DeviceAudio, DeviceQuota, avatar lookups, page timers and calls through ObsConnection. Messages
 * from the port reach handle through the callback set in attach, and handle dispatches on "type".
 * All replies pass through send, which drops them before a port exists or after close. One device
 * utterance at a time is tracked in activeUtterance; complete, stopSpeech and a per-utterance
 * deadline compete to clear it. Replies that arrive later capture the port at request time and are
 * dropped if attach has since replaced it.
 */
package pl.zenretro.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceSpeech {
    private final TextToSpeech engine;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Maps page-chosen integer ids to runnables posted on ui. scheduleTimer caps the map at 4,096
     * entries.
     */
    private final Map<Integer, Runnable> timers = new HashMap<>();
    /**
     * Three threads run avatar lookups in parallel. Their results are posted back to ui before
     * sending.
     */
    private final ExecutorService avatarWorker = Executors.newFixedThreadPool(3);
    /**
     * Holds the id of the utterance still awaiting a result, or null. It is set in handle and
     * cleared by complete's compareAndSet or stopSpeech's getAndSet.
     */
    private final AtomicReference<String> activeUtterance = new AtomicReference<>();
    private final ObsConnection obs;
    private final Consumer<JSONObject> live;
    private final Consumer<JSONObject> updates;
    private final Consumer<JSONObject> deliver;
    private final SpeechFocus focus;
    private final DeviceAudio audio;
    private final DeviceQuota quota;
    /**
     * Null until the engine's init callback runs, then true or false. sendVoices does nothing
     * while it is null.
     */
    private Boolean available;
    private WebMessagePort port;
    private boolean closed;
    /**
     * The timeout runnable for the current utterance. It is removed whenever a new utterance
     * starts or speech ends.
     */
    private Runnable speechDeadline;

    DeviceSpeech(Context context, ObsConnection obs, Consumer<JSONObject> live,
                 Consumer<JSONObject> updates,
                 Consumer<JSONObject> deliver) {
        this.obs = obs; this.live = live; this.updates = updates; this.deliver = deliver; focus = new SpeechFocus(context);
        audio = new DeviceAudio(context, focus, this::sendAudioResult);
        // Wraps each quota outcome as a "quota" message carrying the request id and the result
        // object.
        quota = new DeviceQuota((id, result) -> {
            JSONObject message = new JSONObject(); put(message, "type", "quota");
            put(message, "id", id); put(message, "result", result); send(message);
        });
        // The init callback moves to ui so that available is set and voices are sent on the main
        // thread. If no port is attached yet, voices wait for a "voices" request.
        engine = new TextToSpeech(context, status -> ui.post(() -> {
            available = status == TextToSpeech.SUCCESS; sendVoices();
        }));
        // All three end callbacks go through complete, which posts to ui. A stop counts as a
        // failure.
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { complete(id, true); }
            @Override public void onError(String id) { complete(id, false); }
            @Override public void onStop(String id, boolean interrupted) { complete(id, false); }
        });
        engine.setAudioAttributes(SpeechFocus.ATTRIBUTES);
    }

    void attach(WebMessagePort newPort) {
        // Clears timers, the old port, speech, audio and quota work before switching, so nothing
        // started for the previous port reaches the new one.
        clearTimers();
        if (port != null) port.close();
        stopSpeech();
        audio.clear();
        quota.clear();
        port = newPort;
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort source, WebMessage message) {
                // Ignores messages from an older port whose callback can still fire after a
                // re-attach.
                if (port == source) { handle(message.getData()); }
            }
        });
    }

    private void handle(String raw) {
        try {
            JSONObject request = new JSONObject(raw);
            // Unknown types are ignored. A missing required field throws JSONException, which is
            // logged, and the request gets no reply.
            switch (request.optString("type")) {
                case "voices" -> sendVoices();
                case "live" -> live.accept(request);
                case "update" -> updates.accept(request);
                case "timer" -> scheduleTimer(request);
                case "quota" -> quota.request(request.getString("id"), request.getString("path"));
                case "stop-quota" -> quota.cancel(request.getString("id"));
                case "creator-avatar" -> requestCreatorAvatar(request.getString("id"), request.getString("username"));
                case "server-voice" -> {
                    // Stops device speech first so it does not play over the server-synthesized
                    // audio.
                    stopSpeech();
                    audio.synthesize(request.getString("id"), request.getString("text"), request.getString("voice"),
                            clamp(request.optDouble("rate", 1.0), 0.5, 2.0),
                            clamp(request.optDouble("volume", 1.0), 0.0, 1.0));
                }
                case "stop-audio" -> audio.stop(request.getString("id"));
                case "obs" -> {
                    // Captured so that a reply finishing after a re-attach can be recognised and
                    // dropped.
                    WebMessagePort channel = port;
                    String obsId = request.getString("id");
                    obs.call(request.getString("method"), request.optJSONArray("args")).whenComplete((value, failure) -> ui.post(() -> {
                        if (closed || port != channel) return;
                        JSONObject response = new JSONObject(); put(response, "type", "obs");
                        put(response, "id", obsId);
                        if (failure == null) put(response, "result", value);
                        else put(response, "error", failure.getMessage());
                        send(response);
                    }));
                }
                case "stop" -> stopSpeech();
                case "speak" -> {
                    String id = request.getString("id");
                    String text = request.getString("text");
                    // A rejected request fails at once without touching the current utterance,
                    // which keeps playing.
                    if (!Boolean.TRUE.equals(available) || text.trim().isEmpty() || text.length() > TextToSpeech.getMaxSpeechInputLength()) {
                        sendResult(id, false); break;
                    }
                    // Picks a voice by exact name. If none matches or setVoice fails, the language
                    // from "lang" is used instead, with "pl" as the default.
                    boolean voiceSet = false;
                    if (engine.getVoices() != null) {
                        String selected = request.optString("voice");
                        for (Voice candidate : engine.getVoices()) {
                            if (selected.equals(candidate.getName())) {
                                voiceSet = engine.setVoice(candidate) == TextToSpeech.SUCCESS; break;
                            }
                        }
                    }
                    if (!voiceSet) engine.setLanguage(Locale.forLanguageTag(request.optString("lang", "pl")));
                    engine.setSpeechRate(clamp(request.optDouble("rate", 1.0), 0.5, 2.0));
                    engine.setPitch(clamp(request.optDouble("pitch", 1.0), 0.5, 2.0));
                    Bundle parameters = new Bundle();
                    parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                            clamp(request.optDouble("volume", 1.0), 0.0, 1.0));
                    // The new id replaces any previous one, and the previous id is failed here.
                    // Its own stop callback will no longer match in complete, while QUEUE_FLUSH
                    // cuts its audio.
                    String previous = activeUtterance.getAndSet(id);
                    if (previous != null) sendResult(previous, false);
                    clearSpeechDeadline();
                    speechDeadline = () -> {
                        if (!id.equals(activeUtterance.get())) return;
                        engine.stop(); complete(id, false);
                    };
                    // Allows 115 ms per character, kept between 8 and 45 seconds. For example, 50
                    // chars → 5,750 → 8,000 ms, 200 chars → 23,000 ms, and 500 chars → 57,500 →
                    // 45,000 ms.
                    long timeout = Math.min(45_000, Math.max(8_000, text.length() * 115L));
                    ui.postDelayed(speechDeadline, timeout);
                    // Losing focus (change ≤ 0) stops and fails the utterance. If focus is
                    // refused, the utterance fails before speak is ever called.
                    if (!focus.acquire(focusChange -> {
                        if (focusChange <= 0) { engine.stop(); complete(id, false); }
                    })) { complete(id, false); break; }
                    // An immediate ERROR from speak fails the utterance. Success is reported later
                    // through onDone.
                    if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, parameters, id) == TextToSpeech.ERROR) complete(id, false);
                }
                default -> { }
            }
        } catch (JSONException ignored) {
            Log.w("VoiceBridge", "Invalid speech request");
        }
    }

    private void stopSpeech() {
        // Ends speech without sending a result for the active id. Focus is released only if an
        // utterance was active.
        clearSpeechDeadline();
        if (activeUtterance.getAndSet(null) != null) { engine.stop(); focus.release(); }
    }

    private void clearSpeechDeadline() {
        if (speechDeadline != null) ui.removeCallbacks(speechDeadline);
        speechDeadline = null;
    }

    private void sendVoices() {
        // Waits for engine init and an attached port, and sends nothing after close.
        if (available == null || port == null || closed) return;
        JSONArray voices = new JSONArray();
        if (available && engine.getVoices() != null) {
            // Leaves out voices flagged as not installed. The rest are sorted by the language tag
            // followed by the name.
            List<Voice> listed = engine.getVoices().stream()
                    .filter(voice -> !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                    .sorted(Comparator.comparing(voice -> voice.getLocale().toLanguageTag() + voice.getName()))
                    .collect(Collectors.toList());
            for (Voice voice : listed) {
                    JSONObject item = new JSONObject();
                    put(item, "name", voice.getName());
                    put(item, "lang", voice.getLocale().toLanguageTag());
                    put(item, "localService", !voice.isNetworkConnectionRequired());
                    voices.put(item);
            }
        }
        JSONObject message = new JSONObject(); put(message, "type", "voices");
        put(message, "items", voices); send(message);
    }

    private void complete(String id, boolean ok) {
        // Runs on ui and acts only for the active id. compareAndSet ensures that the first caller
        // alone releases focus and reports, so late or repeated callbacks for that id are dropped.
        ui.post(() -> {
            String active = activeUtterance.get();
            if (!id.equals(active) || !activeUtterance.compareAndSet(active, null)) return;
            clearSpeechDeadline(); focus.release(); sendResult(id, ok);
        });
    }

    private void sendResult(String id, boolean ok) {
        // Speech results carry only id and ok, with no "type" field.
        JSONObject message = new JSONObject(); put(message, "id", id);
        put(message, "ok", ok); send(message);
    }

    private void send(JSONObject message) {
        if (port == null || closed) return;
        deliver.accept(message);
    }

    private void scheduleTimer(JSONObject request) throws JSONException {
        // Any timer already under this id is cancelled first. "start" therefore restarts it, and
        // any other action only cancels it.
        int id = request.getInt("id"); Runnable old = timers.remove(id);
        if (old != null) ui.removeCallbacks(old);
        if (!"start".equals(request.optString("action"))) return;
        // Throws JSONException so that handle logs the request and drops it without scheduling.
        if (timers.size() >= 4096) throw new JSONException("Too many timers");
        Runnable timer = () -> {
            // Removes itself from the map before sending, so the id can be reused right away.
            timers.remove(id); JSONObject message = new JSONObject();
            put(message, "type", "timer"); put(message, "id", id); send(message);
        };
        timers.put(id, timer);
        // Clamps the delay to between 0 and 86,400,000 ms. A missing or negative delay fires on
        // the next loop pass.
        long delay = Math.max(0, Math.min(86_400_000, request.optLong("delay")));
        ui.postDelayed(timer, delay);
    }

    private void clearTimers() {
        for (Runnable timer : timers.values()) ui.removeCallbacks(timer);
        timers.clear();
    }

    void sendLive(JSONObject message) { send(message); }

    void sendUpdate(JSONObject status) {
        JSONObject message = new JSONObject(); put(message, "type", "update");
        put(message, "status", status); send(message);
    }

    private void sendAudioResult(String id, JSONObject result) {
        JSONObject message = new JSONObject(); put(message, "type", "audio");
        put(message, "id", id); put(message, "result", result); send(message);
    }

    void liveClosed(String id, int code) {
        JSONObject message = new JSONObject(); put(message, "type", "live");
        put(message, "id", id); put(message, "kind", "close"); put(message, "code", code);
        send(message);
    }

    private void requestCreatorAvatar(String id, String username) {
        WebMessagePort channel = port;
        avatarWorker.execute(() -> {
            String avatar;
            try {
                avatar = CreatorAvatarLookup.find(username);
            } catch (IOException | JSONException ignored) {
                avatar = "";
            }
            JSONObject message = new JSONObject(); put(message, "type", "creator-avatar");
            put(message, "id", id); put(message, "avatar", avatar);
            ui.post(() -> {
                // Dropped if close ran or the port changed while the lookup was running.
                if (!closed && port == channel) send(message);
            });
        });
    }

    /**
     * Turns the checked JSONException into an unchecked one so callers need no try block.
     */
    private static void put(JSONObject target, String name, Object value) {
        try { target.put(name, value); } catch (JSONException unexpected) { throw new IllegalArgumentException(unexpected); }
    }

    /**
     * Narrows to float after clamping, so a rate of 3.0 becomes 2.0f and a volume of -1 becomes
     * 0.0f.
     */
    private static float clamp(double value, double minimum, double maximum) {
        return (float) Math.max(minimum, Math.min(maximum, value));
    }

    void close() {
        // closed is set first so any reply already posted to ui is dropped by send. The engine
        // shuts down only after stopSpeech has stopped it.
        closed = true; clearTimers();
        if (port != null) port.close();
        avatarWorker.shutdownNow();
        audio.close();
        quota.close();
        stopSpeech(); engine.shutdown();
    }
}
