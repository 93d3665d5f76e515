package stubs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OBS Studio's obs-websocket 5 server, on 127.0.0.1:4455 with PASSWORD: Hello with a
 * fresh challenge and salt, Identify checked (closed with 4009 when wrong), then Requests answered
 * over a few scenes that it keeps: GetVersion, GetSceneList, GetCurrentProgramScene and
 * SetCurrentProgramScene; any other request type fails with code 204.
 */
public final class ObsServer extends WebSocketServer {
    public static final int PORT = 4455;
    public static final String PASSWORD = "zenretro-obs";
    private static final List<String> SCENES = List.of("Start", "Live", "Break");
    private final SecureRandom random = new SecureRandom();
    private volatile String program = SCENES.get(0);

    ObsServer() { super(new InetSocketAddress("127.0.0.1", PORT)); }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String digest(String text) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        try {
            String salt = token(), challenge = token();
            // The answer Identify must carry; null once identified.
            socket.setAttachment(digest(digest(PASSWORD + salt) + challenge));
            socket.send(new JSONObject().put("op", 0).put("d", new JSONObject().put("obsWebSocketVersion", "5.5.0")
                    .put("rpcVersion", 1).put("authentication", new JSONObject().put("challenge", challenge)
                            .put("salt", salt))).toString());
        } catch (JSONException | NoSuchAlgorithmException error) {
            socket.close(1011, error.getMessage());
        }
    }

    @Override public void onMessage(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            JSONObject data = message.getJSONObject("d");
            String expected = socket.getAttachment();
            if (message.getInt("op") == 1) {
                if (expected == null || !expected.equals(data.optString("authentication"))) {
                    // A second Identify after success also ends here, because the attachment is
                    // then null, and is closed with 4009; obs-websocket closes it with 4008,
                    // already identified.
                    socket.close(4009, "Authentication failed.");
                    return;
                }
                socket.setAttachment(null);
                socket.send(new JSONObject().put("op", 2).put("d", new JSONObject().put("negotiatedRpcVersion", 1)).toString());
            } else if (message.getInt("op") == 6 && expected != null) {
                socket.close(4007, "Not identified.");
            } else if (message.getInt("op") == 6) {
                socket.send(new JSONObject().put("op", 7).put("d", answer(data)).toString());
            }
        } catch (JSONException error) {
            socket.close(4002, "Message not valid JSON.");
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        String type = request.getString("requestType");
        JSONObject response = new JSONObject().put("requestType", type).put("requestId", request.getString("requestId"));
        JSONObject status = new JSONObject().put("result", true).put("code", 100);
        switch (type) {
            case "GetVersion" -> response.put("responseData", new JSONObject().put("obsVersion", "30.2.0")
                    .put("obsWebSocketVersion", "5.5.0").put("rpcVersion", 1).put("availableRequests",
                            new JSONArray(List.of("GetVersion", "GetSceneList", "GetCurrentProgramScene", "SetCurrentProgramScene"))));
            case "GetSceneList" -> {
                JSONArray scenes = new JSONArray();
                for (int index = 0; index < SCENES.size(); index++) {
                    scenes.put(new JSONObject().put("sceneName", SCENES.get(index)).put("sceneIndex", index));
                }
                response.put("responseData", new JSONObject().put("currentProgramSceneName", program).put("scenes", scenes));
            }
            case "GetCurrentProgramScene" -> response.put("responseData", new JSONObject()
                    .put("currentProgramSceneName", program).put("sceneName", program));
            case "SetCurrentProgramScene" -> {
                JSONObject data = request.optJSONObject("requestData");
                String scene = data == null ? "" : data.optString("sceneName");
                // Only the stored name changes; obs-websocket also sends a
                // CurrentProgramSceneChanged event to subscribed clients, which this stub never
                // does.
                if (SCENES.contains(scene)) program = scene;
                else status.put("result", false).put("code", 600).put("comment", "No scene was found by the name of `" + scene + "`.");
            }
            default -> status.put("result", false).put("code", 204).put("comment", "Your request type is not valid.");
        }
        return response.put("requestStatus", status);
    }

    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {}

    @Override public void onError(WebSocket socket, Exception error) {}

    @Override public void onStart() {}
}
