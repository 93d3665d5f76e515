/*
 * Checks the page's jobs that call the web app's servers, against local test servers started
 * before each test: server voice playback and stopping, reading and spending the TTS quota until
 * the server refuses, and creator avatars. Each request goes out with an id and the answer is read
 * back by type and id.
 */
package pl.zenretro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.QuotaServer;
import stubs.Servers;

/** The jobs that call the web app's servers: server voice, the TTS quota and creator avatars. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Before public void servers() throws Exception { Servers.start(); }

    @Test public void serverVoicePlaysToTheEndReportsServerErrorsAndStops() throws Exception {
        // Every media source is reported as 1000 ms long, so playback can run to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // Keeps the shadow of the player made last.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(shadow));
        Page page = new Page();
        page.send("{\"type\":\"server-voice\",\"id\":\"a1\",\"text\":\"Cześć\",\"voice\":\"pl-zofia\"}");
        // Playback to the end answers ok.
        assertTrue(page.reply("audio", "a1").getJSONObject("result").getBoolean("ok"));

        page.send("{\"type\":\"server-voice\",\"id\":\"a2\",\"text\":\"Cześć\",\"voice\":\"robot\"}");
        JSONObject refused = page.reply("audio", "a2").getJSONObject("result");
        // An unknown voice passes on the server's status and error text.
        assertEquals(400, refused.getInt("status"));
        assertEquals("Unknown voice: robot", refused.getString("error"));

        // Cleared so the wait below only sees the player made for a3.
        player.set(null);
        page.send("{\"type\":\"server-voice\",\"id\":\"a3\",\"text\":\"Cześć\",\"voice\":\"pl-zofia\"}");
        Page.until(() -> player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED);
        page.send("{\"type\":\"stop-audio\",\"id\":\"a3\"}");
        // stop-audio ends the player at once.
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
        // Waiting 1.5 s, past the 1 s length, shows a stopped playback never sends the page an
        // answer.
        long end = System.currentTimeMillis() + 1_500;
        Page.until(() -> System.currentTimeMillis() > end);
        assertNull(page.find(message -> "a3".equals(message.optString("id"))));
    }

    @Test public void quotaIsReadAndSpentUntilExhausted() throws Exception {
        Page page = new Page();
        // A fresh random session cookie is set for the origin before any quota call.
        CookieManager.getInstance().setCookie(MainActivity.ORIGIN, "session=" + UUID.randomUUID());
        page.send("{\"type\":\"quota\",\"id\":\"q0\",\"path\":\"/api/tts/quota\"}");
        JSONObject read = page.reply("quota", "q0").getJSONObject("result");
        assertTrue(read.getBoolean("ok"));
        assertEquals(QuotaServer.LIMIT, read.getJSONObject("payload").getInt("remaining"));
        // A second request under the same id replaces the first, whose result is already queued.
        page.send("{\"type\":\"quota\",\"id\":\"again\",\"path\":\"/api/tts/quota\"}");
        // Waits until the main looper has work queued, that is, the first "again" result is ready
        // to be sent, before replacing the request.
        for (long end = System.currentTimeMillis() + 15_000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) Thread.sleep(10);
        page.send("{\"type\":\"quota\",\"id\":\"again\",\"path\":\"/api/tts/quota/consume\"}");
        assertEquals(QuotaServer.LIMIT - 1, page.reply("quota", "again").getJSONObject("result")
                .getJSONObject("payload").getInt("remaining"));
        // E.g. with a limit of 3: "again" leaves 2, q2 leaves 1 and q3 leaves 0.
        for (int spent = 2; spent <= QuotaServer.LIMIT; spent++) {
            page.send("{\"type\":\"quota\",\"id\":\"q" + spent + "\",\"path\":\"/api/tts/quota/consume\"}");
            JSONObject result = page.reply("quota", "q" + spent).getJSONObject("result");
            assertEquals(200, result.getInt("status"));
            assertEquals(QuotaServer.LIMIT - spent, result.getJSONObject("payload").getInt("remaining"));
        }
        // One more after the last is refused with 429.
        page.send("{\"type\":\"quota\",\"id\":\"over\",\"path\":\"/api/tts/quota/consume\"}");
        JSONObject exhausted = page.reply("quota", "over").getJSONObject("result");
        assertFalse(exhausted.getBoolean("ok"));
        assertEquals(429, exhausted.getInt("status"));
        assertEquals("TTS quota exhausted", exhausted.getString("error"));

        // A path outside the quota API is read with find straight after send, with no wait, and
        // its result has no status.
        page.send("{\"type\":\"quota\",\"id\":\"elsewhere\",\"path\":\"/api/admin\"}");
        JSONObject refused = page.find(message -> "elsewhere".equals(message.optString("id"))).getJSONObject("result");
        assertFalse(refused.getBoolean("ok"));
        assertFalse(refused.has("status"));
    }

    @Test public void creatorAvatarIsADataUriAndAPrivateAccountHasNone() throws Exception {
        Page page = new Page();
        page.send("{\"type\":\"creator-avatar\",\"id\":\"c1\",\"username\":\"zenretro\"}");
        // An account with an avatar gets a PNG data URI; the private account gets the empty
        // string.
        assertTrue(page.reply("creator-avatar", "c1").getString("avatar").startsWith("data:image/png;base64,"));
        page.send("{\"type\":\"creator-avatar\",\"id\":\"c2\",\"username\":\"cichy_kot\"}");
        assertEquals("", page.reply("creator-avatar", "c2").getString("avatar"));
    }
}
