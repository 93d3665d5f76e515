/*
 * Stands in for the web app in tests: it starts MainActivity, lets the page finish loading so the
 * activity posts its port, and then sends messages into that port and reads what the activity
 * posts back. Waiting runs the main looper in steps of 20 ms while the same time passes for real,
 * so background threads can answer too, and gives up after 15 seconds.
 */
package pl.zenretro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the web app: starts MainActivity, loads the page and talks over the port it is handed. */
final class Page {
    /**
     * setup takes the activity through create, start and resume.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * The activity's only content view is the WebView it set in onCreate.
     */
    final WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    final RoboWebMessagePort port;

    /** The page started last, whose messages a timeout reports. */
    private static Page last;

    Page() {
        last = this;
        // MainActivity loaded the page in onCreate; it is loaded again, now to completion.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(shadowOf(web).getLastLoadedUrl());
        // Runs the tasks the load posted, so connectPage has made its channel.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the page's end of the first channel; later reloads make new channels, but
        // this object keeps talking on this one.
        port = shadowOf(web).getCreatedPorts().get(0)[1];
    }

    /** How many messages the page has been sent so far. */
    int mark() { return port.getReceivedMessages().size(); }

    void send(String json) { port.postMessage(new WebMessage(json)); }

    /** Runs the main looper, its clock going with real time, until the page has been sent a message that matches. */
    JSONObject await(Predicate<JSONObject> match) throws Exception { return await(0, match); }

    /** The same, among the messages from the given index on. */
    JSONObject await(int from, Predicate<JSONObject> match) throws Exception {
        until(() -> find(from, match) != null);
        return find(from, match);
    }

    static void until(Callable<Boolean> done) throws Exception {
        // The 15 second limit applies to each wait, not to a whole test.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting; the page got " + last.port.getReceivedMessages());
            // Advancing the virtual clock and sleeping for the same 20 ms keeps the looper's clock
            // in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    JSONObject find(Predicate<JSONObject> match) throws JSONException { return find(0, match); }

    JSONObject find(int from, Predicate<JSONObject> match) throws JSONException {
        // Every message from the index on is parsed again on each call, and the first match is
        // returned.
        for (String raw : port.getReceivedMessages().subList(from, port.getReceivedMessages().size())) {
            JSONObject message = new JSONObject(raw);
            if (match.test(message)) return message;
        }
        return null;
    }

    /** The page's message of this type and id. */
    JSONObject reply(String type, String id) throws Exception {
        // Matches the first message of this type and id, however long ago it came.
        return await(message -> type.equals(message.optString("type")) && id.equals(message.optString("id")));
    }
}
