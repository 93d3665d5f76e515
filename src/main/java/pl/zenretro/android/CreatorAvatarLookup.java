/*
 * Looks up a public TikTok creator's avatar and returns it as a data URI, or an empty string when
 * any check fails. find validates the username and downloads the profile page through read. It
 * then takes the JSON from the rehydration script tag, walks to the user object, and rejects
 * mismatched or private accounts. The avatar URL must be HTTPS on the default port at one of the
 * listed CDN host suffixes before its bytes are fetched. BitmapFactory then reads only the image
 * bounds and type, so size and format are checked before Base64 encoding.
 */
package pl.zenretro.android;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class CreatorAvatarLookup {
	/**
	 * Only lowercase names match, so mixed-case input returns "" before any network call.
	 */
	private static final Pattern USERNAME = Pattern.compile("[a-z0-9._]{2,30}");
	private static final Pattern PROFILE = Pattern.compile(
		"<script\\b[^>]*\\bid=[\"']__UNIVERSAL_DATA_FOR_REHYDRATION__[\"'][^>]*>");
	private static final String USER_AGENT =
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
		"(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

	private CreatorAvatarLookup() {}

	static String find(String username) throws IOException, JSONException {
		if (!USERNAME.matcher(username).matches()) return "";
		String html = new String(read(URI.create("https://www.tiktok.com/@" + username),
			"text/html", 2_000_000), StandardCharsets.UTF_8);
		Matcher start = PROFILE.matcher(html);
		if (!start.find()) return "";
		// The JSON runs from the end of the opening tag to the first closing script tag after it.
		int end = html.indexOf("</script>", start.end());
		if (end < 0) return "";
		// A missing key anywhere on this path throws JSONException to the caller rather than
		// returning "".
		JSONObject user = new JSONObject(html.substring(start.end(), end))
			.getJSONObject("__DEFAULT_SCOPE__")
			.getJSONObject("webapp.user-detail").getJSONObject("userInfo")
			.getJSONObject("user");
		if (!username.equalsIgnoreCase(user.optString("uniqueId"))
				|| user.optBoolean("privateAccount")) return "";
		String source = user.optString("avatarThumb");
		if (source.isEmpty()) source = user.optString("avatarMedium");
		URI avatar;
		try {
			avatar = URI.create(source);
		} catch (IllegalArgumentException rejected) {
			return "";
		}
		String host = avatar.getHost();
		if (!"https".equals(avatar.getScheme()) || avatar.getUserInfo() != null
				|| host == null || (avatar.getPort() != -1 && avatar.getPort() != 443)
				|| !(host.endsWith(".tiktokcdn.com") || host.endsWith(".tiktokcdn-eu.com")
					|| host.endsWith(".tiktokcdn-us.com")
					|| host.endsWith(".tiktokcdn-in.com"))) return "";
		byte[] image = read(avatar, "image/*", 250_000);
		var media = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
		// pixels.
		media.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, media);
		if (media.outWidth < 1 || media.outHeight < 1 || media.outWidth > 1024
				|| media.outHeight > 1024 || media.outMimeType == null) return "";
		switch (media.outMimeType) {
			case "image/png", "image/gif", "image/avif", "image/webp", "image/jpeg" -> {}
			default -> { return ""; }
		}
		return "data:" + media.outMimeType + ";base64,"
			+ Base64.encodeToString(
				image, Base64.NO_WRAP);
	}

	private static byte[] read(URI target, String accept, int limit)
		throws IOException {
		var connection = (HttpsURLConnection) target.toURL().openConnection();
		// Redirects are not followed, so a 3xx fails the 200 check below instead of reaching
		// another host.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(6_000);
		connection.setReadTimeout(6_000);
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Accept", accept);
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
		try {
			// An unknown length of -1 passes here, and the loop below enforces the limit as bytes
			// arrive.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					|| connection.getContentLength() > limit) {
				throw new IOException("TikTok response is unavailable");
			}
			try (InputStream input = connection.getInputStream();
					var output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					if (output.size() + count > limit) {
						throw new IOException("TikTok response is too large");
					}
					output.write(buffer, 0, count);
				}
				return output.toByteArray();
			}
		} finally {
			connection.disconnect();
		}
	}
}
