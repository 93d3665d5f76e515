package pl.zenretro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the web app: starts MainActivity, loads the page and talks over the port it is handed. */
final class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    final RoboWebMessagePort port;

    Page() {
        // MainActivity loaded the page in onCreate; it is loaded again, now to completion.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        port = shadowOf(web).getCreatedPorts().get(0)[1];
    }

    void send(String json) { port.postMessage(new WebMessage(json)); }

    /** Runs the main looper until the page has been sent a message that matches, and returns it. */
    JSONObject await(Predicate<JSONObject> match) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject found = find(match);
            if (found != null) return found;
            Thread.sleep(20);
        }
        fail("The page got no such message: " + port.getReceivedMessages());
        return null;
    }

    JSONObject find(Predicate<JSONObject> match) throws JSONException {
        for (String raw : port.getReceivedMessages()) {
            JSONObject message = new JSONObject(raw);
            if (match.test(message)) return message;
        }
        return null;
    }

    /** The page's message of this type and id. */
    JSONObject reply(String type, String id) throws Exception {
        return await(message -> type.equals(message.optString("type")) && id.equals(message.optString("id")));
    }
}
