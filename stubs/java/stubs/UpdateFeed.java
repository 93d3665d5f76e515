package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's update server, updates.example: /android/latest.json describes the APK
 * that /android/update.apk serves, stubs/update.apk (pl.zenretro.android 1.1, versionCode 2), with
 * its size and sha256 computed from the file at each request.
 */
public final class UpdateFeed implements HttpHandler {
    /** The file the feed describes and serves. */
    public static volatile Path apk = Path.of("stubs/update.apk");
    /** The package the feed names. */
    public static volatile String packageName = "pl.zenretro.android";

    @Override public void handle(HttpExchange exchange) throws IOException {
        byte[] file = Files.readAllBytes(apk);
        switch (exchange.getRequestURI().getPath()) {
            case "/android/latest.json" -> {
                try {
                    StringBuilder sha256 = new StringBuilder();
                    for (byte value : MessageDigest.getInstance("SHA-256").digest(file)) {
                        sha256.append(String.format("%02x", value & 0xff));
                    }
                    Servers.send(exchange, 200, "application/json", new JSONObject()
                            .put("packageName", packageName).put("version", "1.1").put("versionCode", 2)
                            .put("size", file.length).put("sha256", sha256)
                            .put("url", "https://updates.example/android/update.apk").put("minSdk", 26)
                            .put("releaseNotes", "Faster server voice.").toString());
                } catch (JSONException | NoSuchAlgorithmException error) {
                    throw new IOException(error);
                }
            }
            case "/android/update.apk" -> Servers.send(exchange, 200, "application/vnd.android.package-archive", file);
            default -> Servers.send(exchange, 404, "text/plain", "Not found");
        }
    }
}
