/*
 * Checks MainActivity through the page harness: that a started page gets an update status showing
 * the installed version, that device voices are listed and speech requests are answered by id, and
 * that page timers fire on the main looper's clock unless stopped first.
 */
package pl.zenretro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startHandsThePageItsPortAndTheUpdateStatus() throws Exception {
        Page page = new Page();
        JSONObject update = page.await(message -> "update".equals(message.optString("type")));
        assertEquals("1.0", update.getJSONObject("status").getString("installedVersion"));
    }

    @Test public void deviceVoicesAndSpeech() throws Exception {
        // Added before the page starts, so the engine the activity makes lists this voice.
        ShadowTextToSpeech.addVoice(new Voice("pl-pl-x-zen", new Locale("pl", "PL"),
                Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()));
        Page page = new Page();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is reported by hand; the voices message is awaited only after it.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        JSONObject voices = page.await(message -> "voices".equals(message.optString("type")));
        assertEquals("pl-pl-x-zen", voices.getJSONArray("items").getJSONObject(0).getString("name"));

        page.send("{\"type\":\"speak\",\"id\":\"s1\",\"text\":\"Dzień dobry\",\"voice\":\"pl-pl-x-zen\"}");
        assertEquals("Dzień dobry", engine.getLastSpokenText());
        // Marking utterance s1 done is what gets the page an ok true answer for s1.
        engine.getUtteranceProgressListener().onDone("s1");
        assertTrue(page.await(message -> "s1".equals(message.optString("id"))).getBoolean("ok"));

        // Text of spaces only is answered with ok false.
        page.send("{\"type\":\"speak\",\"id\":\"s2\",\"text\":\"  \"}");
        assertFalse(page.await(message -> "s2".equals(message.optString("id"))).getBoolean("ok"));
    }

    @Test public void timersFireAfterTheirDelayUnlessStopped() throws Exception {
        Page page = new Page();
        // Two 500 ms timers; timer 2 is stopped before the clock moves.
        page.send("{\"type\":\"timer\",\"id\":1,\"action\":\"start\",\"delay\":500}");
        page.send("{\"type\":\"timer\",\"id\":2,\"action\":\"start\",\"delay\":500}");
        page.send("{\"type\":\"timer\",\"id\":2,\"action\":\"stop\"}");
        // 499 ms of virtual time is one short of the delay, so no timer message yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(page.find(message -> "timer".equals(message.optString("type"))));
        // One more millisecond fires timer 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, page.find(message -> "timer".equals(message.optString("type"))).getInt("id"));
        // A further second shows the stopped timer 2 never fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(page.find(message -> "timer".equals(message.optString("type")) && message.optInt("id") == 2));
    }
}
