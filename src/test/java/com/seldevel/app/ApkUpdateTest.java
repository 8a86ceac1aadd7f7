/*
 * Robolectric tests drive the ApkUpdate plugin through WebPage.call, with WebPage playing the
 * device's user. They cover download, status and cancel against a local HTTP server. They also
 * cover the checks that open applies to the downloaded APK: a readable archive, the same package,
 * and a versionCode above the app's 5. Open then installs through a PackageInstaller session, asks
 * for the install-unknown-apps permission first, or falls back to an installer activity. The APKs
 * are built at run time with aapt, so every check reads a real manifest.
 */
package com.seldevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * The downloaded APK is looked for in this application's external files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** An APK made with Debian's aapt; the app's manifest has versionCode 5. */
    private static byte[] apk(String packageName, int versionCode) throws Exception {
        // Each call gets its own temporary directory, so two APKs built in one test never
        // overwrite each other.
        Path dir = Files.createTempDirectory("apk");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\"/>");
        // Needs aapt on the PATH and the framework resources at this path; a nonzero exit fails
        // the test at once instead of leaving an empty APK.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/x.apk").inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(dir.resolve("x.apk"));
    }

    /** Leaves the APK where ApkUpdate downloads it. */
    private File downloaded(byte[] content) throws Exception {
        // Overwrites whatever is already there, so a test can plant an older APK before a
        // download.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "arman-kino-update.apk");
        Files.write(file.toPath(), content);
        return file;
    }

    private static String error(JSONObject answer) throws Exception {
        // Throws when the answer has no error object, which means a call that unexpectedly
        // succeeds fails the test.
        return answer.getJSONObject("error").getString("message");
    }

    @Before
    public void newProcess() {
        // Clears the remembered install session, so each test starts as a fresh process would,
        // even though static fields outlive a single test.
        ReflectionHelpers.setStaticField(ApkUpdatePlugin.class, "lastSessionId", -1);
        // Permission is granted by default; one test revokes it to reach the needs_permission
        // path.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void downloadStatusOpenAndCancel() throws Exception {
        byte[] apk = apk("com.seldevel.app", 6);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            WebPage page = WebPage.open();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // A download without a url is rejected before any request is made.
            assertEquals("url required", error(page.call("ApkUpdate", "download", "{}")));
            downloaded(apk("com.seldevel.app", 4)); // left by an earlier process
            // The id is 1 because downloads are numbered from 1 and this is the first request; the
            // stale version-4 file does not block it.
            assertEquals(1, page.call("ApkUpdate", "download", "{\"url\":\"" + url + "/update.apk\"}").getJSONObject("data").getLong("id"));
            // Enqueue fetches the whole file before it returns, so status already reports success
            // with total equal to downloaded and progress at 100.
            JSONObject status = page.call("ApkUpdate", "status", "{}").getJSONObject("data");
            assertEquals("success", status.getString("state"));
            assertEquals(100, status.getInt("progress"));
            assertEquals(apk.length, status.getLong("total"));
            assertEquals(apk.length, status.getLong("downloaded"));
            // Open accepts the version-6 download, not the version-4 file planted at the same
            // place, and installs it through a session.
            assertEquals("session", page.call("ApkUpdate", "open", "{}").getJSONObject("data").getString("method"));
            // The server has no handler for this path and answers 404, so this download fails.
            page.call("ApkUpdate", "download", "{\"url\":\"" + url + "/missing.apk\"}");
            assertEquals("failed", page.call("ApkUpdate", "status", "{}").getJSONObject("data").getString("state"));
            assertTrue(page.call("ApkUpdate", "cancel", "{}").getBoolean("success"));
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            // Cancel leaves no request with the download manager, neither the failed download nor
            // the finished one.
            assertEquals(0, shadowOf(dm).getRequestCount());
            // Once cancelled, status has no download to report on and rejects.
            assertEquals("no active download", error(page.call("ApkUpdate", "status", "{}")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void openRejectsCorruptArchive() throws Exception {
        // The bytes begin like a ZIP archive but stop short, so the APK cannot be parsed.
        downloaded(new byte[] {'P', 'K', 1, 2});
        assertTrue(error(WebPage.open().call("ApkUpdate", "open", "{}")).startsWith("apk_invalid: "));
    }

    @Test
    public void openRejectsAnotherPackage() throws Exception {
        downloaded(apk("com.example.other", 6));
        // The rejection names the foreign package in parentheses.
        assertTrue(error(WebPage.open().call("ApkUpdate", "open", "{}")).contains("(com.example.other)"));
    }

    @Test
    public void openRejectsLowerVersion() throws Exception {
        downloaded(apk("com.seldevel.app", 4));
        // versionCode 4 is below the app's 5, so open refuses to downgrade.
        assertTrue(error(WebPage.open().call("ApkUpdate", "open", "{}")).startsWith("apk_lower: "));
    }

    @Test
    public void openAsksPermissionThenInstallsThroughSession() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        downloaded(apk("com.seldevel.app", 6));
        WebPage page = WebPage.open();
        // Without the permission, open answers needs_permission and starts the system settings
        // screen for it.
        assertEquals("needs_permission", page.call("ApkUpdate", "open", "{}").getJSONObject("data").getString("status"));
        assertTrue(page.shown.get(0).contains(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        // The device's user granted it there; the installer's screen opens and is confirmed.
        assertEquals("session", page.call("ApkUpdate", "open", "{}").getJSONObject("data").getString("method"));
        // The second open commits a session. The installer answers with pending-user-action and a
        // confirmation screen, which WebPage confirms, so the session then succeeds and the app
        // shows its toast.
        assertTrue(page.shown.get(0).contains(SystemInstaller.CONFIRM_INSTALL));
        assertEquals("قاچىلاش مۇۋەپپەقىيەتلىك", ShadowToast.getTextOfLatestToast());
        // A third open for the same file reports a duplicate instead of installing again.
        assertTrue(page.call("ApkUpdate", "open", "{}").getJSONObject("data").getBoolean("duplicate"));
        // force skips the duplicate check and installs through a new session.
        JSONObject data = page.call("ApkUpdate", "open", "{\"force\":true}").getJSONObject("data");
        assertEquals("session", data.getString("method"));
        assertFalse(data.has("duplicate"));
    }

    @Test
    public void installReceiverToastsFailure() {
        // The broadcast carries what the system reports for a failed install that conflicts with
        // the installed app.
        app.sendBroadcast(new Intent(app, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        // The receiver runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is the app's own text for the conflict, followed by a dash and the system's
        // status message.
        assertEquals("مەۋجۇت ئەپ بىلەن توقۇنۇشتى (كونا ئەپنى ئۆچۈرۈپ قايتا سىناڭ) — INSTALL_FAILED_UPDATE_INCOMPATIBLE",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
    public void failedSessionFallsBackToKnownInstaller() throws Exception {
        downloaded(apk("com.seldevel.app", 6));
        WebPage page = WebPage.open();
        // With the REALISTIC installer-name mode, the first open rejects with "installer not
        // found:" while no activity handles ACTION_INSTALL_PACKAGE for APKs.
        assertTrue(error(page.call("ApkUpdate", "open", "{}")).startsWith("installer not found: "));
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // After the installer activity is registered, open starts it and answers with its package
        // name as the method.
        assertEquals("com.android.packageinstaller",
                page.call("ApkUpdate", "open", "{}").getJSONObject("data").getString("method"));
        // The installer receives a content URI from the app's FileProvider, not a file path.
        assertTrue(page.shown.get(0).startsWith("activity: content://com.seldevel.app.fileprovider/"));
    }
}
