/*
 * Checks a remote JSON feed for a newer build of the running app, downloads and verifies its APK,
 * and hands it to the platform package installer. Each step is reported to the page as a full JSON
 * status snapshot through the deliver callback. Page messages arrive through handle, and lifecycle
 * events through resumed and pageReady. Network, hashing and install-session work runs on one
 * background thread, which changes busy, release and status only by posting to the main thread. A
 * download is staged as update.part, checked against the feed's size, SHA-256, package identity
 * and signing certificates, then renamed to update.apk, which is verified again before reuse or
 * install. Install results reach ResultReceiver, which finds the live updater through a static
 * weak reference and either shows the confirmation or keeps it behind a notification.
 */
package pl.zenretro.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be closed with its activity: close stops the worker, stops further status delivery and
 * detaches the instance from ResultReceiver.
 */
final class AppUpdater implements AutoCloseable {
    /**
     * Action that marks a notification tap carrying an installer confirmation; confirmIntent
     * matches on it.
     */
    private static final String CONFIRM = "pl.zenretro.android.CONFIRM_UPDATE";
    /**
     * ResultReceiver is created by the system, so it reaches the latest updater through this
     * reference without keeping the activity alive; each constructor replaces it.
     */
    private static WeakReference<AppUpdater> active = new WeakReference<>(null);
    /**
     * A confirmation waiting for the activity to become visible; it is set by the receiver or
     * confirmIntent and consumed once in resumed.
     */
    private static Intent pendingConfirmation;
    private final Activity activity;
    private final Consumer<JSONObject> deliver;
    private final Transport transport;
    private final File directory;
    private final PackageInfo installed;
    /**
     * A single thread runs check, download and install work one at a time; close interrupts it
     * with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set by the cancel action or close and polled once per buffer in the download loop; download
     * resets it when it starts.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private UpdateRelease release;
    private JSONObject status = new JSONObject();
    private String readyText = "Update ready";
    /**
     * Main-thread guard that keeps at most one check, download or install in flight; cleared by
     * posted callbacks, fail, launchConfirmation or the receiver.
     */
    private boolean busy;
    /**
     * Volatile because the worker thread reads it inside the download loop.
     */
    private volatile boolean closed;
    private boolean foreground;
    /**
     * elapsedRealtime when the last check began; 0 means no check yet, so the first visible resume
     * starts one.
     */
    private long lastCheck;

    AppUpdater(Activity activity, Consumer<JSONObject> deliver) {
        this(activity, deliver, AppUpdater::open);
    }

    AppUpdater(Activity activity, Consumer<JSONObject> deliver, Transport transport) {
        this.activity = activity;
        this.deliver = deliver;
        this.transport = transport;
        directory = new File(activity.getCacheDir(), "updates");
        try {
            // Signing data is requested now so verifyPackage can compare it with each downloaded
            // archive; a missing own package becomes IllegalStateException.
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags());
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        active = new WeakReference<>(this);
        // Delivers an initial idle snapshot so status always holds a complete message.
        publish("idle", "", 0);
    }

    /**
     * The same flag is used for the installed package and for archives, so certificates reads the
     * matching field on either side of Android P.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * On P and later the long code also carries the major version bits; older releases expose only
     * the int versionCode.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    void handle(JSONObject message) {
        // Any message may update the notification text, before its action runs; blank values or
        // values over 200 characters keep the previous text.
        String title = message.optString("readyText", readyText);
        if (!title.trim().isEmpty() && title.length() <= 200) {
            readyText = title;
        }
        // Unknown or missing actions are ignored. Cancel only sets the flag, and the download loop
        // acts on it at its next read.
        switch (message.optString("action")) {
            case "status" -> deliver.accept(status);
            case "check" -> check(true);
            case "download" -> download();
            case "install" -> install();
            case "cancel" -> cancelled.set(true);
            default -> {
            }
        }
    }

    /**
     * On a visible resume, one branch runs, in this order: pending confirmation, then an install
     * waiting on permission, then the automatic check.
     */
    void resumed(boolean visible) {
        foreground = visible;
        if (!visible) return;
        if (pendingConfirmation != null) {
            Intent intent = pendingConfirmation;
            pendingConfirmation = null;
            // The pending intent is cleared before it is checked, so an intent rejected by
            // opensOtherPackage is dropped for good.
            if (opensOtherPackage(intent)) launchConfirmation(intent);
        } else if ("permission".equals(status.optString("phase")) && activity.getPackageManager().canRequestPackageInstalls()) {
            // If the user granted install permission in the settings screen that install opened,
            // the install resumes without another request.
            install();
        } else if (!busy && (lastCheck == 0
                || SystemClock.elapsedRealtime() - lastCheck > 21_600_000L)) {
            // Automatic checks run at most every six hours
            check(false);
        }
    }

    /**
     * Resends the latest snapshot, for a page that loaded after earlier messages were sent.
     */
    void pageReady() {
        deliver.accept(status);
    }

    /**
     * Worker code reaches this only through ui.post. Release fields appear only after a check has
     * set release, e.g. phase downloading, progress 42, plus version, size and notes.
     */
    private void publish(String phase, String error, int progress) {
        // After close, nothing is stored or delivered.
        if (closed) return;
        JSONObject message = new JSONObject();
        try {
            message.put("phase", phase).put("error", error).put("progress", progress)
                    .put("installedVersion", installed.versionName)
                    .put("installedCode", code(installed));
            if (release != null) {
                message.put("version", release.version())
                        .put("versionCode", release.versionCode())
                        .put("size", release.size())
                        .put("releaseNotes", release.notes());
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        status = message;
        deliver.accept(message);
    }

    /**
     * Explicit checks announce checking; automatic ones stay silent until the result. lastCheck is
     * set even for a check that fails, so failures also wait out the interval.
     */
    private void check(boolean explicit) {
        if (busy || closed) return;
        busy = true;
        lastCheck = SystemClock.elapsedRealtime();
        if (explicit) publish("checking", "", 0);
        worker.execute(() -> {
            try {
                // The transport must return a connection whose response is already accepted, since
                // the body is read directly.
                HttpURLConnection connection = transport.open(new URL("https://updates.example/android/latest.json"));
                byte[] body;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The feed is capped before writing: exactly 65536 bytes pass, one more
                        // throws and is reported as network.
                        if (output.size() + read > 65536) throw new IOException("Feed too large");
                        output.write(buffer, 0, read);
                    }
                    body = output.toByteArray();
                } finally { connection.disconnect(); }
                UpdateRelease remote;
                try {
                    // Parse failures are reported as invalidManifest instead of network.
                    remote = UpdateRelease.parse(new JSONObject(new String(body, StandardCharsets.UTF_8)),
                            activity.getPackageName());
                } catch (Exception error) { fail("invalidManifest"); return; }
                // A previously downloaded package is reused only if it still verifies
                File cached = new File(directory, "update.apk");
                boolean verified = false;
                // The cache is examined only for a newer release; any verification failure deletes
                // it so the next download starts clean.
                if (remote.versionCode() > code(installed) && cached.isFile()) {
                    try { verifyFile(cached, remote); verified = true; }
                    catch (Exception error) { cached.delete(); }
                }
                boolean ready = verified;
                // Results are applied on the main thread, and busy is cleared even if the updater
                // closed meanwhile.
                ui.post(() -> {
                    busy = false;
                    if (closed) return;
                    release = remote;
                    // Example: installed code 41, feed code 42 with minSdk 26 on SDK 33 and no
                    // valid cache gives available at 0; a verified cache gives ready at 100.
                    if (remote.versionCode() <= code(installed)) publish("current", "", 0);
                    else if (remote.minSdk() > Build.VERSION.SDK_INT) publish("error", "androidVersion", 0);
                    else publish(ready ? "ready" : "available", "", ready ? 100 : 0);
                });
            } catch (Exception error) { fail("network"); }
        });
    }

    /**
     * Redirects are disabled, so a 3xx response fails the 200 check; any other status disconnects
     * and throws.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 12 s to connect and 20 s for each read.
        connection.setConnectTimeout(12_000); connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect(); throw new IOException("Update server unavailable");
        }
        return connection;
    }

    private void download() {
        // Requires an idle updater and a known release newer than the installed one. The release
        // is copied to expected so a later check cannot change what this download is verified
        // against.
        if (busy || release == null || closed || release.versionCode() <= code(installed)) return;
        UpdateRelease expected = release;
        busy = true; cancelled.set(false); publish("downloading", "", 0);
        worker.execute(() -> {
            // The partial file is deleted in the finally block; after a successful rename nothing
            // is left to delete.
            File staged = new File(directory, "update.part");
            try {
                // Require room for the staged file, the final file and some headroom
                if ((!directory.isDirectory() && !directory.mkdirs())
                        || directory.getUsableSpace() < expected.size() * 2L + 16_777_216L) {
                    // For a 50 MiB package this requires 116 MiB usable: twice the size plus 16
                    // MiB of headroom.
                    fail("storage"); return;
                }
                HttpURLConnection connection = transport.open(expected.url().toURL());
                long total = 0;
                MessageDigest digest;
                try {
                    long advertised = connection.getContentLengthLong();
                    // A length of -1 (unknown) is allowed; any declared length must equal the feed
                    // size.
                    if (advertised >= 0 && advertised != expected.size()) throw new IOException("Size mismatch");
                    digest = MessageDigest.getInstance("SHA-256");
                    int lastPercent = -1; byte[] buffer = new byte[65_536];
                    // The whole transfer is limited to ten minutes, checked after each read; a
                    // stalled read is bounded by the 20 s read timeout instead.
                    long deadline = SystemClock.elapsedRealtime() + 600_000L;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(staged)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // InterruptedException signals cancellation; its handler returns the
                            // state to available.
                            if (cancelled.get() || closed) throw new InterruptedException();
                            total += read;
                            // Bytes beyond the declared size abort at once instead of after the
                            // body ends.
                            if (total > expected.size() || SystemClock.elapsedRealtime() > deadline)
                                throw new IOException("Download limit");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            // Example: 25 MiB read of 50 MiB gives 50; progress is posted only
                            // when the percentage changes, so at most 101 updates.
                            int percent = (int) (total * 100 / expected.size());
                            if (percent != lastPercent) ui.post(() -> publish("downloading", "", percent));
                            lastPercent = percent;
                        }
                        // Flushes the data to disk before it is hashed, inspected and renamed.
                        output.getFD().sync();
                    }
                } finally { connection.disconnect(); }
                // A short body fails the size test. hex yields lowercase, so the feed's sha256
                // must be lowercase to match.
                if (total != expected.size() || !hex(digest.digest()).equals(expected.sha256())) {
                    fail("invalidApk"); return;
                }
                // An identity mismatch throws SecurityException, which is reported as invalidApk.
                verifyPackage(staged, expected);
                // A failed rename falls through to the generic handler and is reported as network.
                if (!staged.renameTo(new File(directory, "update.apk"))) throw new IOException("Could not save update");
                ui.post(() -> { busy = false; publish("ready", "", 100); });
            } catch (InterruptedException error) {
                // Cancelling leaves the release offered again at 0 with busy cleared.
                ui.post(() -> { busy = false; publish("available", "", 0); });
            } catch (SecurityException error) { fail("invalidApk"); }
            catch (Exception error) { fail("network"); } finally { staged.delete(); }
        });
    }

    private void verifyPackage(File file, UpdateRelease expected) {
        // The archive must match the package name and the version code and name from the feed. Its
        // certificate set must equal the installed one and be non-empty, because two empty sets
        // would compare equal.
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || code(archive) != expected.versionCode()
                || !expected.version().equals(archive.versionName)
                || !certificates(installed).equals(certificates(archive))
                || certificates(archive).isEmpty()) {
            throw new SecurityException("APK identity mismatch");
        }
    }

    private void verifyFile(File file, UpdateRelease expected) throws Exception {
        // The size is compared first, before hashing, and the package identity is checked last;
        // check uses this for the cached file and install uses it just before writing.
        if (file.length() != expected.size()) throw new SecurityException("APK size changed");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(expected.sha256()))
            throw new SecurityException("APK changed");
        verifyPackage(file, expected);
    }

    /**
     * Each signer is keyed by its encoded bytes, so comparing the sets ignores order and
     * duplicates. On P and later only the current signers count; null signing data yields an empty
     * set.
     */
    private static Set<String> certificates(PackageInfo info) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null
                    ? new Signature[0] : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures == null ? new Signature[0] : info.signatures;
        }
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) result.add(Arrays.toString(signature.toByteArray()));
        return result;
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Masking turns a negative byte into 0 to 255, so -1 becomes ff; a 32-byte SHA-256 gives
        // 64 characters.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    private void install() {
        // Installing needs a visible activity, since the platform confirmation screen must be
        // shown.
        if (busy || release == null || closed || !foreground) return;
        File file = new File(directory, "update.apk");
        if (!file.isFile()) { fail("invalidApk"); return; }
        // Without install permission the phase becomes permission and the settings screen opens;
        // resumed calls install again once permission is granted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            publish("permission", "", 100);
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (SecurityException error) {
                publish("error", "installBlocked", 100);
            } catch (Exception error) { publish("error", "installFailed", 100); }
            return;
        }
        // busy is set only here, so waiting for permission never blocks a check.
        busy = true; publish("installing", "", 100); UpdateRelease expected = release;
        worker.execute(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int session = -1;
            try {
                // The cached file is verified again just before writing, because it may have
                // changed since it was downloaded.
                try { verifyFile(file, expected); }
                catch (SecurityException error) { fail("invalidApk"); return; }
                // This app's earlier unfinished sessions are abandoned so they do not pile up.
                for (PackageInstaller.SessionInfo stale : installer.getMySessions())
                    installer.abandonSession(stale.getSessionId());
                PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                parameters.setAppPackageName(activity.getPackageName());
                parameters.setSize(file.length());
                // Requiring user action on S and later makes the installer return a confirmation
                // through the pending-user-action status.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    parameters.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
                // The session id is recorded so the catch block can abandon a session that was
                // created.
                session = installer.createSession(parameters);
                try (PackageInstaller.Session active = installer.openSession(session)) {
                    // The write stream must be closed before the session is committed
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = active.openWrite("base.apk", 0, file.length())) {
                        byte[] buffer = new byte[65_536]; int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        // fsync flushes the written bytes before the stream closes.
                        active.fsync(output);
                    }
                    Intent result = new Intent(activity, ResultReceiver.class);
                    // Mutable on S and later so the installer can add its status extras; using the
                    // session id as request code gives each session its own PendingIntent.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0);
                    // busy stays true until ResultReceiver handles the outcome.
                    active.commit(PendingIntent.getBroadcast(activity, session, result, flags)
                            .getIntentSender());
                }
            } catch (Exception error) {
                if (session >= 0) installer.abandonSession(session);
                // SecurityException maps to installBlocked, and any other failure to
                // installFailed.
                fail(error instanceof SecurityException ? "installBlocked" : "installFailed");
            }
        });
    }

    private void fail(String code) {
        // Posting lets the worker thread report errors; the progress is reset to 0.
        ui.post(() -> { busy = false; publish("error", code, 0); });
    }

    /** The installer confirmation names another package and carries no URI grants or selector. */
    private boolean opensOtherPackage(Intent intent) {
        String own = activity.getPackageName();
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        // An explicit component decides the result and the package field is then ignored; an
        // implicit intent with no package returns false.
        if (intent.getSelector() != null || (intent.getFlags() & grants) != 0) return false;
        ComponentName component = intent.getComponent();
        if (component != null) return !own.equals(component.getPackageName());
        return intent.getPackage() != null && !own.equals(intent.getPackage());
    }

    /**
     * A launched confirmation returns the phase to ready, since the real outcome arrives later
     * through ResultReceiver.
     */
    private void launchConfirmation(Intent confirmation) {
        try {
            activity.startActivity(confirmation);
            publish("ready", "", 100);
        } catch (SecurityException error) {
            busy = false; publish("error", "installBlocked", 100);
        } catch (Exception error) {
            busy = false; publish("error", "installFailed", 100);
        }
    }

    /** Stores the installer confirmation carried by a notification tap; returns whether the intent was one. */
    static boolean confirmIntent(Intent value) {
        // Returns true for the action even without an extra, and then keeps any earlier pending
        // confirmation; the stored intent is checked only later, in resumed.
        if (!CONFIRM.equals(value.getAction())) return false;
        Intent confirmation = value.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirmation != null) pendingConfirmation = confirmation;
        return true;
    }

    @Override public void close() {
        // closed is set first so posted callbacks and the download loop stop delivering, then the
        // loop is cancelled and the thread interrupted.
        closed = true;
        cancelled.set(true);
        worker.shutdownNow();
        // The reference is cleared only if no newer instance has replaced it.
        if (active.get() == this) active.clear();
    }

    /**
     * Lets the connection step be replaced; an implementation must return a connection that is
     * ready to read.
     */
    interface Transport { HttpURLConnection open(URL url) throws IOException; }

    /**
     * Public and static so the system can create it from the explicit intent built in install.
     */
    public static final class ResultReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent result) {
            AppUpdater current = active.get();
            int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // With a pending user action, the confirmation is shown at once when the app is
            // visible, or kept and offered through a notification.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation == null) return;
                if (current != null && current.foreground) {
                    // busy is cleared before launching, so the updater stays usable whether or not
                    // the launch succeeds.
                    current.busy = false;
                    current.launchConfirmation(confirmation);
                } else {
                    // Not visible: keep the confirmation and offer it through a notification
                    pendingConfirmation = confirmation;
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    // The channel is created on each result; creating an existing channel again
                    // does not change it.
                    manager.createNotificationChannel(new NotificationChannel("updates",
                            "ZenreTro", NotificationManager.IMPORTANCE_DEFAULT));
                    // The fixed request code and notification id 31, with FLAG_UPDATE_CURRENT,
                    // make a later confirmation replace the earlier one.
                    PendingIntent open = PendingIntent.getActivity(context, 31,
                            new Intent(context, MainActivity.class).setAction(CONFIRM)
                                    .putExtra(Intent.EXTRA_INTENT, confirmation),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Without notification permission on Android 13 and later, only
                    // pendingConfirmation remains, and it is used on the next visible resume.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                            android.Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                        manager.notify(31, new Notification.Builder(context, "updates")
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setContentTitle("ZenreTro").setContentText(current == null
                                ? "Update ready" : current.readyText)
                                .setContentIntent(open).setAutoCancel(true).build());
                    }
                }
                return;
            }
            // Final statuses need a live updater to report to; with none, they are dropped.
            if (current == null) return;
            current.busy = false;
            // An aborted install returns to ready so it can be retried; success reports current,
            // and unlisted failures report installFailed.
            if (status == PackageInstaller.STATUS_SUCCESS) current.publish("current", "", 100);
            else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) current.publish("ready", "", 100);
            else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) current.publish("error", "storage", 100);
            else if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) current.publish("error", "installBlocked", 100);
            else current.publish("error", "installFailed", 100);
        }
    }
}
