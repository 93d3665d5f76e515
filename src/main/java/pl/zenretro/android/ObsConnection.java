/*
 * Implements an obs-websocket 5 client for the page. call maps connect, request and disconnect
 * onto futures and fails the future, rather than throwing, on bad arguments. Connecting replaces
 * any earlier socket and returns a future that completes with the server's Identified data once
 * the Hello and Identify exchange is done. Each request gets a random requestId and waits in the
 * socket's pending map until the response with that id arrives. Only the newest socket is current;
 * connect, request and close all go through the volatile field.
 */
package pl.zenretro.android;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's OBS client, speaking obs-websocket 5. Futures complete on the socket's thread; a
 * closing socket fails everything still pending on it.
 */
final class ObsConnection {
    /**
     * Null while disconnected; written by connect and close and read by request, which may run on
     * different threads.
     */
    private volatile Socket socket;

    /** "connect" [url, password], "call" [requestType, requestData] or "disconnect". */
    CompletableFuture<Object> call(String method, JSONArray args) {
        // Null args count as an empty array, so "connect" or "call" then fail in getString(0) and
        // answer "Invalid OBS arguments".
        JSONArray given = args == null ? new JSONArray() : args;
        try {
            return switch (method) {
                // The URL is required; a missing password becomes "" through optString.
                case "connect" -> connect(URI.create(given.getString(0)), given.optString(1));
                case "call" -> request(given.getString(0), given.optJSONObject(1));
                case "disconnect" -> {
                    close();
                    yield CompletableFuture.completedFuture(null);
                }
                default -> failed("Unknown OBS method: " + method);
            };
        } catch (JSONException | IllegalArgumentException error) {
            return failed("Invalid OBS arguments");
        }
    }

    private CompletableFuture<Object> connect(URI url, String password) {
        // Closing first makes the old socket's onClose fail its own identified and pending
        // futures.
        close();
        Socket created = new Socket(url, password);
        socket = created;
        created.connect();
        // A wrong password makes the server close the socket, and onClose fails this future with
        // the close code in its message.
        return created.identified;
    }

    private CompletableFuture<Object> request(String type, JSONObject data) throws JSONException {
        Socket current = socket;
        // A connect still in progress counts as not connected, as does one that failed; only a
        // successful handshake lets requests through.
        if (current == null || !current.identified.isDone() || current.identified.isCompletedExceptionally()) {
            return failed("OBS is not connected");
        }
        String id = UUID.randomUUID().toString();
        JSONObject request = new JSONObject().put("requestType", type).put("requestId", id);
        if (data != null) request.put("requestData", data);
        CompletableFuture<Object> future = new CompletableFuture<>();
        // Registered before sending, so a response that arrives on the socket thread before send
        // returns still finds its future.
        current.pending.put(id, future);
        try {
            // Op 6 is the protocol's Request message, wrapping the type, the id and any data.
            current.send(new JSONObject().put("op", 6).put("d", request).toString());
        } catch (WebsocketNotConnectedException error) {
            // The socket closed between the check above and the send, so the entry is removed and
            // the caller gets the same error as before connecting.
            current.pending.remove(id);
            return failed("OBS is not connected");
        }
        return future;
    }

    void close() {
        Socket current = socket;
        // Cleared before closing, so a request during the close already sees no socket.
        socket = null;
        if (current != null) current.close();
    }

    private static CompletableFuture<Object> failed(String message) {
        return CompletableFuture.failedFuture(new IllegalStateException(message));
    }

    /**
     * SHA-256 of the UTF-8 bytes, encoded as standard base64 with padding.
     */
    private static String digest(String text) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static final class Socket extends WebSocketClient {
        /**
         * Both are used from the caller's thread and the socket thread, hence the futures and the
         * concurrent map.
         */
        final CompletableFuture<Object> identified = new CompletableFuture<>();
        final Map<String, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();
        private final String password;

        Socket(URI url, String password) {
            super(url);
            this.password = password;
        }

        @Override public void onOpen(ServerHandshake handshake) {}

        @Override public void onMessage(String text) {
            try {
                JSONObject message = new JSONObject(text);
                JSONObject data = message.getJSONObject("d");
                switch (message.getInt("op")) {
                    // Op 0 is Hello and is answered with Identify (op 1) at rpcVersion 1; when
                    // Hello carries authentication the answer is
                    // base64(sha256(base64(sha256(password + salt)) + challenge)).
                    case 0 -> {
                        JSONObject identify = new JSONObject().put("rpcVersion", 1);
                        JSONObject challenge = data.optJSONObject("authentication");
                        if (challenge != null) {
                            String secret = digest(password + challenge.getString("salt"));
                            identify.put("authentication", digest(secret + challenge.getString("challenge")));
                        }
                        send(new JSONObject().put("op", 1).put("d", identify).toString());
                    }
                    // Op 2 is Identified; its "d" object is what connect's future completes with.
                    case 2 -> identified.complete(data);
                    case 7 -> {
                        // Op 7 is a request's response; an id no longer pending, such as one
                        // already failed by a close, is ignored.
                        CompletableFuture<Object> future = pending.remove(data.getString("requestId"));
                        if (future == null) return;
                        JSONObject status = data.getJSONObject("requestStatus");
                        // On success the future gets responseData, or null when absent; on failure
                        // the server's comment is used, else the code, e.g. code 600 without a
                        // comment gives "OBS request failed: 600".
                        if (status.optBoolean("result")) future.complete(data.opt("responseData"));
                        else future.completeExceptionally(new IllegalStateException(
                                status.optString("comment", "OBS request failed: " + status.optInt("code"))));
                    }
                    default -> { }
                }
            } catch (JSONException | NoSuchAlgorithmException | WebsocketNotConnectedException ignored) {
                // A message OBS did not form as the protocol says is dropped.
            }
        }

        @Override public void onClose(int code, String reason, boolean remote) {
            // E.g. code 1000 with reason "bye" gives "OBS connection closed (1000: bye)", and with
            // no reason "OBS connection closed (1000)".
            IllegalStateException closed = new IllegalStateException(
                    "OBS connection closed (" + code + (reason == null || reason.isEmpty() ? "" : ": " + reason) + ")");
            // Has no effect once identified has succeeded, so after a server-side close request
            // still passes its check, and its send then throws and is caught.
            identified.completeExceptionally(closed);
            for (CompletableFuture<Object> future : pending.values()) future.completeExceptionally(closed);
            // Emptied after failing everything, so a late response finds no future and is ignored.
            pending.clear();
        }

        @Override public void onError(Exception error) {}
    }
}
