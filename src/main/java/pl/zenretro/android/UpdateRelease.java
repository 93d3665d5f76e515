/*
 * Holds one release as read from the update feed's JSON, checking that the feed names the expected
 * package before reading each field strictly, so a missing or mistyped field throws JSONException.
 */
package pl.zenretro.android;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** One release as the update feed describes it. */
record UpdateRelease(String version, long versionCode, long size, String notes, URI url,
                     String sha256, int minSdk) {

    /** Throws when the feed lacks a field or describes another package. */
    static UpdateRelease parse(JSONObject feed, String packageName) throws JSONException {
        // Checked before any other field, so a feed for another package fails with this message
        // even when fields are also missing.
        if (!packageName.equals(feed.getString("packageName"))) {
            throw new JSONException("Feed is for another package");
        }
        // A malformed url makes URI.create throw IllegalArgumentException, not JSONException.
        return new UpdateRelease(feed.getString("version"), feed.getLong("versionCode"),
                feed.getLong("size"), feed.getString("releaseNotes"),
                URI.create(feed.getString("url")), feed.getString("sha256"), feed.getInt("minSdk"));
    }
}
