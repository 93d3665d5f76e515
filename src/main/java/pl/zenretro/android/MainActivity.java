/*
 * Hosts the web app in a WebView, builds the native helpers, wires them to each other through
 * callbacks and hands each finished page one end of a fresh message channel. Page messages come in
 * through DeviceSpeech on the native end; it passes live-socket requests to LiveRelay and update
 * messages to AppUpdater, and replies go back through post. The callbacks are lambdas that read
 * the fields when called, which lets objects be built before the ones they call. Lifecycle events
 * are passed on to AppUpdater, and onDestroy closes every helper.
 */
package pl.zenretro.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Shows the web app and, once each page has loaded, hands it a message port whose native end
 * DeviceSpeech answers.
 */
public final class MainActivity extends Activity {
    static final String ORIGIN = "https://app.voicebridge.example";
    private WebView web;
    private WebMessagePort nativePort;
    private ObsConnection obs;
    private LiveRelay relay;
    private DeviceSpeech speech;
    private AppUpdater updater;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        setContentView(web);
        obs = new ObsConnection();
        // These lambdas read speech only when called, so it is fine that speech is assigned on the
        // next line.
        relay = new LiveRelay(message -> speech.sendLive(message), (id, code) -> speech.liveClosed(id, code));
        // Likewise updater is read only when a message comes, after the next line has assigned it.
        speech = new DeviceSpeech(this, obs, relay::handle, message -> updater.handle(message), this::post);
        updater = new AppUpdater(this, speech::sendUpdate);
        web.setWebViewClient(new WebViewClient() {
            // Every finished load, reloads included, makes a new channel and replaces nativePort,
            // so replies always go to the newest page.
            @Override public void onPageFinished(WebView view, String url) { connectPage(); }
        });
        AppUpdater.confirmIntent(getIntent());
        web.loadUrl(ORIGIN + "/");
    }

    private void connectPage() {
        WebMessagePort[] channel = web.createWebMessageChannel();
        nativePort = channel[0];
        speech.attach(channel[0]);
        // The page's end is posted with ORIGIN as target origin, so it reaches the page only when
        // that page comes from this origin.
        web.postWebMessage(new WebMessage("port", new WebMessagePort[] {channel[1]}), Uri.parse(ORIGIN));
        updater.pageReady();
    }

    private void post(JSONObject message) {
        // Needs connectPage to have run first; before that nativePort is null.
        nativePort.postMessage(new WebMessage(message.toString()));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return this newest intent.
        setIntent(intent);
        AppUpdater.confirmIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        updater.resumed(true);
    }

    @Override protected void onPause() {
        updater.resumed(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        speech.close();
        updater.close();
        obs.close();
        relay.close();
        super.onDestroy();
    }
}
