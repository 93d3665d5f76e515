/*
 * Drives the app's update flow through the page's port: each test sends update actions as JSON and
 * waits for the status message of a given phase, with a mark taken first so that only messages
 * after the action count. Setup makes the package manager describe the test apk at both cache
 * paths as version 1.1, code 2, signed with the certificate the installed app is given too. The
 * installer's answers are simulated by sending the committed session's PendingIntent directly.
 * After each test the feed's apk and package name are reset.
 */
package pl.zenretro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Servers;
import stubs.UpdateFeed;

/** App updates from the stand-in feed: check, download, install and the installer's answers. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packages = app.getPackageManager();

    /** Tells the package manager the identity of stubs/update.apk, and signs the installed app alike. */
    @Before public void release() throws Exception {
        Servers.start();
        Signature signer;
        // A JarEntry only reports its certificates after its data has been read to the end, hence
        // the readAllBytes call.
        try (JarFile apk = new JarFile("stubs/update.apk")) {
            JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
            apk.getInputStream(manifest).readAllBytes();
            signer = new Signature(manifest.getCertificates()[0].getEncoded());
        }
        // Giving the installed app the same signer makes the release's signature match the app's.
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(signer);
        PackageInfo release = new PackageInfo();
        release.packageName = app.getPackageName();
        release.versionName = "1.1";
        release.setLongVersionCode(2);
        release.signingInfo = signedBy(signer);
        // Archive info is answered for both file names under the cache's updates folder, whichever
        // the updater reads.
        for (String name : new String[] {"update.part", "update.apk"}) {
            shadowOf(packages).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/" + name).getAbsolutePath(), release);
        }
    }

    @After public void feed() {
        // Undoes the changes the refusal test makes to the feed.
        UpdateFeed.apk = Path.of("stubs/update.apk");
        UpdateFeed.packageName = "pl.zenretro.android";
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        return signing;
    }

    /** The update status with this phase among the page's messages from the index on. */
    private static JSONObject phase(Page page, int from, String phase) throws Exception {
        // Returns the status object of the first update message in that phase at or after the
        // given index.
        return page.await(from, message -> "update".equals(message.optString("type"))
                && phase.equals(message.optJSONObject("status").optString("phase"))).getJSONObject("status");
    }

    @Test public void checkDownloadInstallAndTheInstallersAnswers() throws Exception {
        Page page = new Page();
        // The activity's installer, made here so that the app's worker finds it made.
        PackageInstaller sessions = page.controller.get().getPackageManager().getPackageInstaller();
        // The first "available" status arrives without any check being sent, as the page starts.
        phase(page, 0, "available");
        int mark = page.mark();
        page.send("{\"type\":\"update\",\"action\":\"check\"}");
        phase(page, mark, "checking");
        assertEquals("1.1", phase(page, mark, "available").getString("version"));
        mark = page.mark();
        page.send("{\"type\":\"update\",\"action\":\"download\"}");
        // A cancel right after the download request goes back to available, with no ready status
        // expected.
        page.send("{\"type\":\"update\",\"action\":\"cancel\"}");
        phase(page, mark, "available");
        mark = page.mark();
        page.send("{\"type\":\"update\",\"action\":\"download\"}");
        phase(page, mark, "downloading");
        // A finished download reports ready with progress 100.
        assertEquals(100, phase(page, mark, "ready").getInt("progress"));

        // With install permission withheld, install reports permission and opens the settings
        // screen for unknown sources.
        shadowOf(packages).setCanRequestPackageInstalls(false);
        mark = page.mark();
        page.send("{\"type\":\"update\",\"action\":\"install\"}");
        phase(page, mark, "permission");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(packages).setCanRequestPackageInstalls(true);
        mark = page.mark();
        // Pausing and resuming after the permission is granted makes the updater go on to
        // installing.
        page.controller.pause().resume();
        phase(page, mark, "installing");
        // The session is committed with the app's own PendingIntent, keyed by the session's id.
        AtomicReference<PendingIntent> committed = new AtomicReference<>();
        // With FLAG_NO_CREATE a lookup returns null unless a matching PendingIntent exists, so
        // finding one under a session id shows the commit used that id as request code.
        Page.until(() -> {
            for (PackageInstaller.SessionInfo session : sessions.getAllSessions()) {
                PendingIntent found = PendingIntent.getBroadcast(app, session.getSessionId(), new Intent(app,
                        AppUpdater.ResultReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (found != null) committed.set(found);
            }
            return committed.get() != null;
        });
        PendingIntent installer = committed.get();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller");

        // While the activity is resumed, a pending user action starts the installer's confirm
        // activity at once.
        answer(installer, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // While paused and allowed to post notifications, the same answer posts notification 31;
        // tapping it delivers its intent through onNewIntent, and on resume the confirm activity
        // starts.
        page.controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(installer, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        PendingIntent tap = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(31).contentIntent;
        page.controller.newIntent(shadowOf(tap).getSavedIntent()).resume();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        mark = page.mark();
        // A success answer makes the status current.
        answer(installer, PackageInstaller.STATUS_SUCCESS, null);
        phase(page, mark, "current");
    }

    private static void answer(PendingIntent installer, int status, Intent confirm) throws Exception {
        // Sends the intent with the status and confirm extras as the installer would, then idles
        // the main looper so the receiver's work is done before returning.
        installer.send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aFeedForAnotherPackageAndAnApkThatDiffersFromTheFeedAreRefused() throws Exception {
        // With the feed naming another package, the first status is already an invalidManifest
        // error.
        UpdateFeed.packageName = "pl.other.app";
        Page page = new Page();
        assertEquals("invalidManifest", phase(page, 0, "error").getString("error"));
        UpdateFeed.packageName = "pl.zenretro.android";
        int mark = page.mark();
        page.send("{\"type\":\"update\",\"action\":\"check\"}");
        phase(page, mark, "available");

        byte[] bytes = Files.readAllBytes(Path.of("stubs/update.apk"));
        // Flipping one bit in the middle changes the served file while everything else stays the
        // same, and the download must then end in an invalidApk error.
        bytes[bytes.length / 2] ^= 1;
        Path tampered = Files.createTempFile("update", ".apk");
        Files.write(tampered, bytes);
        UpdateFeed.apk = tampered;
        mark = page.mark();
        page.send("{\"type\":\"update\",\"action\":\"download\"}");
        assertEquals("invalidApk", phase(page, mark, "error").getString("error"));
    }
}
