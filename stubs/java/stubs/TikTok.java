package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for TikTok's profile pages (www.tiktok.com/@name) and its avatar CDN
 * (p16-sign.tiktokcdn.com/avatar/name.png) for the few accounts it knows, one of them private.
 * A profile page carries the account in its rehydration script; an avatar is a PNG coloured from
 * the name.
 */
public final class TikTok implements HttpHandler {
    /** Known accounts, each with whether it is private. */
    private static final Map<String, Boolean> ACCOUNTS = Map.of("zenretro", false, "radio.zen", false, "cichy_kot", true);

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/@") && ACCOUNTS.containsKey(path.substring(2))) {
            String name = path.substring(2);
            try {
                JSONObject user = new JSONObject().put("uniqueId", name).put("privateAccount", ACCOUNTS.get(name))
                        .put("avatarThumb", "https://p16-sign.tiktokcdn.com/avatar/" + name + ".png");
                JSONObject data = new JSONObject().put("__DEFAULT_SCOPE__", new JSONObject()
                        .put("webapp.user-detail", new JSONObject().put("userInfo", new JSONObject().put("user", user))));
                Servers.send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>@" + name
                        + "</title><script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\" type=\"application/json\">"
                        + data + "</script></head><body></body></html>");
            } catch (JSONException error) {
                throw new IOException(error);
            }
        } else if (path.startsWith("/avatar/") && path.endsWith(".png")
                && ACCOUNTS.containsKey(path.substring(8, path.length() - 4))) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int colour = new Color(path.hashCode() & 0xffffff).getRGB();
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            Servers.send(exchange, 200, "image/png", png.toByteArray());
        } else {
            Servers.send(exchange, 404, "text/html", "<html><body>Couldn't find this account</body></html>");
        }
    }
}
