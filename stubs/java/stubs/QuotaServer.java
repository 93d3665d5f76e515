package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the web app's TTS quota server, app.voicebridge.example: each session cookie has
 * LIMIT utterances; GET /api/tts/quota tells {used, limit, remaining}, POST /api/tts/quota/consume
 * spends one (429 when none is left); no session cookie answers 401.
 */
public final class QuotaServer implements HttpHandler {
    public static final int LIMIT = 3;
    private final Map<String, Integer> used = new ConcurrentHashMap<>();

    @Override public void handle(HttpExchange exchange) throws IOException {
        String session = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                for (HttpCookie cookie : HttpCookie.parse(pair.trim())) {
                    if ("session".equals(cookie.getName())) session = cookie.getValue();
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        boolean consume = "/api/tts/quota/consume".equals(path) && "POST".equals(exchange.getRequestMethod());
        try {
            if (!consume && !("/api/tts/quota".equals(path) && "GET".equals(exchange.getRequestMethod()))) {
                answer(exchange, 404, new JSONObject().put("error", "Not found"));
            } else if (session == null) {
                answer(exchange, 401, new JSONObject().put("error", "Sign in to use server voices"));
            } else {
                int spent = used.getOrDefault(session, 0);
                if (consume && spent >= LIMIT) {
                    answer(exchange, 429, new JSONObject().put("error", "TTS quota exhausted"));
                    return;
                }
                if (consume) used.put(session, ++spent);
                answer(exchange, 200, new JSONObject().put("used", spent).put("limit", LIMIT)
                        .put("remaining", LIMIT - spent));
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        Servers.send(exchange, status, "application/json", body.toString());
    }
}
