package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the TTS server, app.tts-service.example: POST /api/tts/synthesize with
 * {text, voice, rate} answers audio/wav, a tone 60 ms long per character at rate 1; an unknown
 * voice or a bad request answers 400 {"error":...}.
 */
public final class TtsServer implements HttpHandler {
    private static final Set<String> VOICES = Set.of("pl-zofia", "pl-marek", "en-amy");
    private static final int SAMPLE_RATE = 8000;

    @Override public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/api/tts/synthesize".equals(exchange.getRequestURI().getPath())) {
            Servers.send(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
            return;
        }
        String text;
        double rate;
        try {
            JSONObject request = new JSONObject(Servers.body(exchange));
            text = request.getString("text");
            rate = request.optDouble("rate", 1.0);
            String voice = request.getString("voice");
            if (!VOICES.contains(voice)) throw new JSONException("Unknown voice: " + voice);
            if (text.isEmpty() || !(rate > 0)) throw new JSONException("Text and a positive rate are needed");
        } catch (JSONException error) {
            Servers.send(exchange, 400, "application/json", "{\"error\":" + JSONObject.quote(error.getMessage()) + "}");
            return;
        }
        int samples = (int) (text.length() * 60 / rate) * SAMPLE_RATE / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int sample = 0; sample < samples; sample++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE)));
        }
        Servers.send(exchange, 200, "audio/wav", wav.array());
    }
}
