/*
 * Keeps one WebSocket client per page-chosen id, opened, written to and closed by page requests,
 * and reports each socket's open, message and close events through the deliver and closed
 * callbacks. Events arrive on the client's own thread and are posted to the main looper. There
 * each is passed on only while the map still holds that same Socket under its id, so a reopened id
 * never hears from the socket it replaced. The map is a plain HashMap that those posted lambdas
 * read and change, so handle and close must run on the main thread too.
 */
package pl.zenretro.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's live sockets: one WebSocket per id. Socket events are handed to the main thread, and
 * those of a socket that has since been replaced or closed by the page are dropped.
 */
final class LiveRelay {
    /**
     * Every event reaches the page through this handler, so deliver and closed always run on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Map<String, Socket> sockets = new HashMap<>();
    private final Consumer<JSONObject> deliver;
    /**
     * Receives the id and a close code, at most once per socket, and only while that socket is
     * still the one mapped to its id.
     */
    private final BiConsumer<String, Integer> closed;

    LiveRelay(Consumer<JSONObject> deliver, BiConsumer<String, Integer> closed) {
        this.deliver = deliver;
        this.closed = closed;
    }

    /**
     * A request without an id gets the key "" from optString, and an unknown action falls to the
     * default branch and does nothing.
     */
    void handle(JSONObject request) {
        String id = request.optString("id");
        Socket socket = sockets.get(id);
        switch (request.optString("action")) {
            case "open" -> {
                // The old socket stays mapped until the put below replaces it, so its later
                // onClose lambda finds another socket, or none, under the id and reports nothing.
                if (socket != null) socket.close();
                try {
                    // A URL that URI.create or the client rejects with IllegalArgumentException
                    // lands in the catch below.
                    Socket created = new Socket(id, URI.create(request.optString("url")));
                    sockets.put(id, created);
                    created.connect();
                } catch (IllegalArgumentException invalid) {
                    // This also drops the old socket closed above, so the id has no socket left,
                    // and the page hears 1006, the standard code for an abnormal closure, just as
                    // for a connection that failed.
                    sockets.remove(id);
                    closed.accept(id, 1006);
                }
            }
            case "send" -> {
                // Data sent while the socket is still connecting or already closed is dropped, and
                // the page gets no reply.
                if (socket != null && socket.isOpen()) socket.send(request.optString("data"));
            }
            case "close" -> {
                // This only starts the closing handshake; the entry stays until onClose's lambda
                // removes it and reports the code.
                if (socket != null) socket.close();
            }
            default -> { }
        }
    }

    void close() {
        // The map is emptied straight after, so the onClose lambdas that follow find nothing and
        // report nothing.
        for (Socket socket : sockets.values()) socket.close();
        sockets.clear();
    }

    private final class Socket extends WebSocketClient {
        private final String id;
        /**
         * Written by onError on the client thread and read in onClose; volatile so that read sees
         * the write.
         */
        private volatile boolean failed;

        Socket(String id, URI url) {
            super(url);
            this.id = id;
        }

        /**
         * putOpt leaves out a null data, so an "open" event has no data field; a binary message
         * carries base64 text and binary true.
         */
        private void event(String kind, Object data, boolean binary) {
            JSONObject message = new JSONObject();
            try {
                message.put("type", "live").put("id", id).put("kind", kind).putOpt("data", data);
                if (binary) message.put("binary", true);
            } catch (JSONException unexpected) { throw new IllegalArgumentException(unexpected); }
            // Checking identity with == rather than just the id drops events from a socket that
            // the same id has since been given to another.
            ui.post(() -> { if (sockets.get(id) == this) deliver.accept(message); });
        }

        @Override public void onOpen(ServerHandshake handshake) { event("open", null, false); }

        @Override public void onMessage(String text) { event("message", text, false); }

        @Override public void onMessage(ByteBuffer bytes) {
            // Copies only the bytes between position and limit; NO_WRAP keeps the base64 on one
            // line without line breaks.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            event("message", Base64.encodeToString(data, Base64.NO_WRAP), true);
        }

        @Override public void onClose(int code, String reason, boolean remote) {
            // After any error the page gets 1006 whatever code the library passes, so a connection
            // that cannot be made is reported as abnormal.
            int reported = failed ? 1006 : code;
            ui.post(() -> {
                // remove(id, this) succeeds only while this socket is still mapped, which gives
                // one report per socket and none for a replaced one.
                if (sockets.remove(id, this)) closed.accept(id, reported);
            });
        }

        @Override public void onError(Exception error) { failed = true; }
    }
}
