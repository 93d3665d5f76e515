package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the app's HTTPS servers, which can't be had here: one HTTPS server on
 * 127.0.0.1:443 that answers every name in stubs/hosts with the stand-in for that host, under the
 * certificate in stubs/stubs.p12 (which the tests' trust store holds too). Starts the WebSocket
 * stand-ins, ObsServer and EchoServer, beside it.
 */
public final class Servers {
    private static final char[] PASSWORD = "stubspass".toCharArray();
    private static boolean started;

    private Servers() {}

    /** Starts the server once; a port already taken is this server, started by an earlier test sandbox. */
    public static synchronized void start() throws Exception {
        if (started) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/stubs.p12")) { keys.load(input, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        TikTok tiktok = new TikTok();
        Map<String, HttpHandler> hosts = Map.of("updates.example", new UpdateFeed(),
                "app.tts-service.example", new TtsServer(), "app.voicebridge.example", new QuotaServer(),
                "www.tiktok.com", tiktok, "p16-sign.tiktokcdn.com", tiktok);
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                HttpHandler handler = hosts.get(host);
                if (handler == null) send(exchange, 404, "text/plain", "Unknown host");
                else handler.handle(exchange);
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (BindException taken) {
            // Already serving in this JVM.
        }
        for (WebSocketServer server : List.of(new ObsServer(), new EchoServer())) {
            server.setReuseAddr(true);
            server.start();
            // It binds on a thread of its own; a port already taken is answered all the same.
            for (int tries = 0; ; tries++) {
                try (Socket probe = new Socket("127.0.0.1", server.getPort())) { break; }
                catch (IOException notYet) { if (tries > 250) throw notYet; Thread.sleep(20); }
            }
        }
        started = true;
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
