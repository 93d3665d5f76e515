/*
 * Checks the page's OBS client and live sockets against local test servers started before each
 * test. OBS calls go out as obs messages and the reply with the same id is read back, as a result
 * or an error; live sockets are checked by waiting for their open, message and close events.
 */
package pl.zenretro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EchoServer;
import stubs.ObsServer;
import stubs.Servers;

/** The page's OBS client and live sockets, against the OBS and echo stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ObsAndLiveTest {
    @Before public void servers() throws Exception { Servers.start(); }

    /**
     * The args text is pasted into the JSON as written, so it must itself be a valid JSON array.
     */
    private static JSONObject obs(Page page, String id, String method, String args) throws Exception {
        page.send("{\"type\":\"obs\",\"id\":\"" + id + "\",\"method\":\"" + method + "\",\"args\":" + args + "}");
        return page.reply("obs", id);
    }

    @Test public void obsConnectsAndAnswersRequests() throws Exception {
        Page page = new Page();
        String url = "\"ws://127.0.0.1:" + ObsServer.PORT + "\"";
        // A call before any connect is refused.
        assertEquals("OBS is not connected", obs(page, "o1", "call", "[\"GetSceneList\",{}]").getString("error"));
        // A wrong password makes the server close; the error is built in onClose and holds the
        // close code.
        assertTrue(obs(page, "o2", "connect", "[" + url + ",\"wrong\"]").getString("error").contains("4009"));
        // The right password completes the connect with the Identified data, here rpc version 1.
        assertEquals(1, obs(page, "o3", "connect", "[" + url + ",\"" + ObsServer.PASSWORD + "\"]")
                .getJSONObject("result").getInt("negotiatedRpcVersion"));
        assertEquals(3, obs(page, "o4", "call", "[\"GetSceneList\",{}]").getJSONObject("result").getJSONArray("scenes").length());
        assertFalse(obs(page, "o5", "call", "[\"SetCurrentProgramScene\",{\"sceneName\":\"Break\"}]").has("error"));
        assertEquals("Break", obs(page, "o6", "call", "[\"GetCurrentProgramScene\",{}]")
                .getJSONObject("result").getString("currentProgramSceneName"));
        // A failed request's error is the server's own comment.
        assertEquals("Your request type is not valid.", obs(page, "o7", "call", "[\"Fly\",{}]").getString("error"));
    }

    private static JSONObject live(Page page, String id, String kind) throws Exception {
        return page.await(message -> "live".equals(message.optString("type"))
                && id.equals(message.optString("id")) && kind.equals(message.optString("kind")));
    }

    @Test public void liveSocketsOpenEchoAndClose() throws Exception {
        Page page = new Page();
        page.send("{\"type\":\"live\",\"id\":\"l1\",\"action\":\"open\",\"url\":\"ws://127.0.0.1:" + EchoServer.PORT + "\"}");
        live(page, "l1", "open");
        page.send("{\"type\":\"live\",\"id\":\"l1\",\"action\":\"send\",\"data\":\"hello\"}");
        assertEquals("hello", live(page, "l1", "message").getString("data"));
        page.send("{\"type\":\"live\",\"id\":\"l1\",\"action\":\"close\"}");
        // A close asked for by the page reports the normal code 1000.
        assertEquals(1000, live(page, "l1", "close").getInt("code"));

        // When the connection cannot be made, onError sets the failed flag and the close is
        // reported as 1006.
        page.send("{\"type\":\"live\",\"id\":\"l2\",\"action\":\"open\",\"url\":\"ws://127.0.0.1:9\"}");
        assertEquals(1006, live(page, "l2", "close").getInt("code"));
    }
}
