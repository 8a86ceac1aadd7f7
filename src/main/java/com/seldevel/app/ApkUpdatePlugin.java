/*
 * Downloads an update APK to a fixed file in the app's external downloads folder through
 * DownloadManager, reports its progress, and installs it. download enqueues the file and stores
 * its id in currentId, which status, open and cancel use when the caller passes no id. open checks
 * the archive's package name and version code and asks for the unknown-sources permission if
 * needed. It then streams the file into a PackageInstaller session whose result goes to
 * InstallReceiver; if any session step throws, it hands a FileProvider URI to an installer
 * activity instead. Static fields remember the last committed session, so repeated open calls
 * within a minute get an answer without a new session.
 */
package com.seldevel.app;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 自更新插件：DownloadManager 下载 + PackageInstaller session 安装，失败时走 FileProvider 兜底。
 *
 *   - download / status / open / cancel 4 个方法。
 *   - open 失败回 reject("apk_invalid" | "apk_lower" | fallback error)，便于 JS 判断。
 *   - 重复调用防抖：60s 内若 sessionId 已存在 + APK 大小没变，跳过新 session。
 */
@CapacitorPlugin(name = "ApkUpdate")
public class ApkUpdatePlugin extends Plugin {
    /**
     * Same tag as InstallReceiver, so both halves of an install appear under one log filter.
     */
    private static final String TAG = "ApkUpdate";
    /**
     * download writes this name and open reads it; the two must agree or open finds no file.
     */
    private static final String APK_NAME = "arman-kino-update.apk";
    /**
     * A second open within 60,000 ms of the last commit, with an unchanged file size, reuses the
     * earlier session instead of creating one.
     */
    private static final long INSTALL_WINDOW_MS = 60_000L; // dedupe window

    /**
     * Id of the download this instance enqueued last; 0 means none, because only enqueue sets it
     * and cancel resets it.
     */
    private long currentId = 0L;

    // 防抖状态（进程内、跨次 open() 保留）
    private static int lastSessionId = -1;
    /**
     * Wall-clock time of the last successful commit, measured against INSTALL_WINDOW_MS.
     */
    private static long lastCommitMs = 0L;
    /**
     * File length at the last commit. A different length means a new file, which defeats the
     * duplicate check; -1 never equals a real length.
     */
    private static long lastApkSize = -1L;

    /**
     * getSystemService can return null, so every caller checks the result before using it.
     */
    private DownloadManager dm() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @PluginMethod
    public void download(PluginCall call) {
        // A missing url and an empty url both reach the rejection, because the default is the
        // empty string.
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) {
            call.reject("url required");
            return;
        }
        DownloadManager dm = dm();
        if (dm == null) {
            call.reject("DownloadManager unavailable");
            return;
        }
        // The previous download is removed first, so only the newest id is tracked and an older
        // download cannot keep running alongside it.
        if (currentId > 0) {
            try { dm.remove(currentId); } catch (Exception ignored) {}
        }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle("Arman Kino");
            req.setDescription("APK download");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            req.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, APK_NAME);
            // 旧文件还在时系统会另存为 xxx-1.apk，而 open 只读固定文件名，所以先删掉旧文件
            new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME).delete();
            // Metered networks are allowed but roaming is not.
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(false);
            // The id is stored before resolving, so later status, open and cancel calls without an
            // id act on this download.
            currentId = dm.enqueue(req);
            JSObject out = new JSObject();
            out.put("id", currentId);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("enqueue failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        // An explicit id wins over currentId; a result of 0 or less means nothing was enqueued or
        // it was cancelled.
        long id = call.getLong("id") != null ? call.getLong("id") : currentId;
        if (id <= 0) { call.reject("no active download"); return; }
        DownloadManager dm = dm();
        if (dm == null) { call.reject("DownloadManager unavailable"); return; }

        Cursor c = null;
        try {
            c = dm.query(new DownloadManager.Query().setFilterById(id));
            JSObject out = new JSObject();
            // A cursor with no row, for example for an unknown or removed id, resolves with state
            // "unknown" rather than rejecting.
            if (c != null && c.moveToFirst()) {
                int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                int doneIdx   = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalIdx  = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int statusVal = c.getInt(statusIdx);
                // Missing byte columns read as 0, and a total of 0 or less gives progress 0
                // instead of dividing by zero.
                long done  = doneIdx >= 0 ? c.getLong(doneIdx) : 0;
                long total = totalIdx >= 0 ? c.getLong(totalIdx) : 0;
                // Integer percent, e.g. 5,000,000 of 20,000,000 bytes gives 25; multiplying before
                // dividing keeps the fraction, and long arithmetic leaves ample headroom.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                String state;
                switch (statusVal) {
                    case DownloadManager.STATUS_PAUSED:   state = "paused";  break;
                    case DownloadManager.STATUS_PENDING:  state = "pending"; break;
                    case DownloadManager.STATUS_RUNNING:  state = "running"; break;
                    // Success forces 100 even when the total size was never reported.
                    case DownloadManager.STATUS_SUCCESSFUL: state = "success"; progress = 100; break;
                    case DownloadManager.STATUS_FAILED:   state = "failed";  break;
                    // Any other status code is reported as running.
                    default: state = "running";
                }
                out.put("state", state);
                out.put("progress", progress);
                out.put("downloaded", done);
                out.put("total", total);
                // The raw DownloadManager reason code is added only for failed downloads.
                if ("failed".equals(state) && reasonIdx >= 0) out.put("reason", c.getInt(reasonIdx));
                call.resolve(out);
            } else {
                out.put("state", "unknown");
                call.resolve(out);
            }
        } finally {
            // Closing in finally releases the cursor on every resolve path and on a thrown
            // exception.
            if (c != null) try { c.close(); } catch (Exception ignored) {}
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        // The id only chooses which rejection message is sent; the install itself always reads the
        // fixed file.
        long id = call.getLong("id") != null ? call.getLong("id") : currentId;
        File downloadsDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = downloadsDir == null
                ? null
                : new File(downloadsDir, APK_NAME);
        // No id and no file means nothing was downloaded. An id with no file means the download
        // has not finished or has failed.
        if (id <= 0 && (file == null || !file.exists())) {
            call.reject("no download to open");
            return;
        }
        if (file == null || !file.exists()) {
            call.reject("apk not downloaded yet");
            return;
        }

        // ── 重复点击防抖：60s 内 + APK 大小相同 = 已经拉起系统页，不再产生新 session ──
        // force=true 表示调用方要求忽略防抖，重新拉起系统安装页
        boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));
        // Example: a commit at 0 ms with a 20,000,000-byte file; a call at 30,000 ms with the same
        // size is answered as a duplicate, while a call at 61,000 ms or with another size starts a
        // new session.
        long nowMs = System.currentTimeMillis();
        long apkSize = file.length();
        if (!force && lastSessionId >= 0
                && (nowMs - lastCommitMs) < INSTALL_WINDOW_MS
                && apkSize == lastApkSize) {
            Log.d(TAG, "open: installer already shown, skipping duplicate session");
            JSObject out = new JSObject();
            out.put("status", "installer");
            out.put("method", "session");
            out.put("duplicate", true);
            call.resolve(out);
            return;
        }
        // Clearing the recorded session keeps the guard off for later calls too, until the next
        // successful commit records a new one.
        if (force) {
            lastSessionId = -1;
            Log.d(TAG, "open: force requested by user, bypassing duplicate guard");
        }

        // ── 提前校验：包名 / 版本 ──
        // 返回拒绝理由，让前端可以判断失败原因并提示用户
        PackageManager pm = getContext().getPackageManager();
        // With flags 0 this returns null for a truncated or corrupt archive, which is rejected
        // with the "apk_invalid" prefix the JS side matches on.
        PackageInfo apkInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (apkInfo == null) {
            call.reject("apk_invalid: چۈشۈرۈلگەن APK بۇزۇق — قايتا چۈشۈرۈڭ");
            return;
        }

        // 包名一致性检查
        if (apkInfo.packageName == null
                || !apkInfo.packageName.equals(getContext().getPackageName())) {
            // A null or foreign package name gets the same "apk_invalid" prefix, with the package
            // found appended to the message.
            call.reject("apk_invalid: بوغچا ئىسمى ماس كەلمىدى ("
                    + apkInfo.packageName + ")");
            return;
        }

        // 版本号检查：APK 版本低于已安装版本时提前拒绝
        try {
            PackageInfo cur = pm.getPackageInfo(getContext().getPackageName(), 0);
            long curCode, newCode;
            // From Android P the long version code is read; older releases only expose the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                curCode = cur.getLongVersionCode();
                newCode = apkInfo.getLongVersionCode();
            } else {
                curCode = cur.versionCode;
                newCode = apkInfo.versionCode;
            }
            Log.d(TAG, "open: installed=" + curCode + " apk=" + newCode);
            // Only a strictly lower code is rejected: with 120 installed, an APK with 119 fails
            // with "apk_lower", while 120 is passed on and reinstalls the same version.
            if (newCode < curCode) {
                call.reject("apk_lower: چۈشۈرۈلگەن نەشرى تۆۋەن"
                        + " (مەۋجۇت " + curCode + " > يېڭى " + newCode + ")"
                        + " — ئارقا بەتتە نەشر نومۇرىنى تەكشۈرۈڭ");
                return;
            }
        } catch (Exception e) {
            // PackageInfo 查不到也不阻断，留给系统判断
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the unknown-sources grant, the settings page opens and the call resolves
            // "needs_permission", so JS must call open again afterwards. If that page cannot
            // start, the code falls through and attempts the install anyway.
            if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                    JSObject out = new JSObject();
                    out.put("status", "needs_permission");
                    call.resolve(out);
                    return;
                } catch (Exception ignored) {}
            }
        }

        // ── 触发系统安装页（PackageInstaller Session）──
        try {
            PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();

            // 清理所有我们自己遗留的旧 session
            try {
                // Each abandon is caught on its own, so one failing session does not stop the
                // rest; a failure to list sessions does not stop the install.
                for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
                    try { installer.abandonSession(info.getSessionId()); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}

            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getContext().getPackageName());
            // The session is told the full byte count before any bytes are written.
            params.setSize(apkSize);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 标记为用户主动发起的安装
                params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 若本应用就是记录在案的安装来源，则请求免用户确认
                String installerPkg = getContext().getPackageManager()
                        .getInstallerPackageName(getContext().getPackageName());
                boolean weAreInstaller =
                        getContext().getPackageName().equals(installerPkg);
                Log.d(TAG, "open: installerOfRecord=" + installerPkg
                        + " weAreInstaller=" + weAreInstaller);
                // Only when this app is the installer of record does it ask for
                // USER_ACTION_NOT_REQUIRED. Catching Throwable leaves the default confirmation
                // behaviour if that request is refused.
                if (weAreInstaller) {
                    try {
                        params.setRequireUserAction(
                                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    } catch (Throwable ignored) {}
                }
            }

            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);

            // 写入字节 + fsync
            OutputStream out = session.openWrite("arman_kino_update", 0, file.length());
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            session.fsync(out);
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}

            // The PendingIntent is mutable because the system adds the status extras that
            // InstallReceiver reads.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            Intent cb = new Intent(getContext(), InstallReceiver.class);
            cb.setAction("com.seldevel.app.INSTALL_COMMIT");
            // Using sessionId as the request code gives each session its own PendingIntent rather
            // than updating the previous one.
            PendingIntent pi = PendingIntent.getBroadcast(
                    getContext(), sessionId, cb, flags);
            // commit returns at once. The outcome, including any confirmation step, arrives later
            // in InstallReceiver, so resolving here does not mean the app is installed.
            session.commit(pi.getIntentSender());
            try { session.close(); } catch (Exception ignored) {}

            // 记下本次 session，供后续防抖检查
            lastSessionId = sessionId;
            lastCommitMs = System.currentTimeMillis();
            lastApkSize = apkSize;

            Log.d(TAG, "open: package installer session committed");
            JSObject result = new JSObject();
            result.put("status", "installer");
            result.put("method", "session");
            call.resolve(result);
        } catch (Exception e) {
            String err = String.valueOf(e.getMessage());
            Log.w(TAG, "open: session install failed -> " + err);

            // 兜底：FileProvider + 强制目标 installer
            try {
                // getUriForFile throws if the configured provider paths do not cover this file;
                // the inner catch turns that into an "open failed" rejection.
                String authority = getContext().getPackageName() + ".fileprovider";
                Uri uri = FileProvider.getUriForFile(getContext(), authority, file);
                String target = startInstallerActivity(uri);
                if (target != null) {
                    Log.d(TAG, "open: fallback installer = " + target);
                    JSObject out = new JSObject();
                    out.put("status", "installer");
                    out.put("method", target);
                    call.resolve(out);
                } else {
                    // Both rejection messages carry the session error, so JS can see why the
                    // primary path failed.
                    call.reject("installer not found: " + err);
                }
            } catch (Exception e2) {
                call.reject("open failed: " + err + " / " + e2.getMessage());
            }
        }
    }

    /**
     * 兜底路径：依次尝试已知的系统安装器包名，用显式 setPackage 拉起；
     * 都不行时再交给系统挑选能处理 APK 的 Activity。
     */
    private String startInstallerActivity(Uri uri) {
        // Each name is tried with both actions in this order; the first intent that resolves and
        // starts wins, and its package name is returned.
        String[] targets = {
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.miui.packageinstaller",
                "com.samsung.android.packageinstaller",
                "com.coloros.packageinstaller",
                "com.android.packageinstaller.overlay",
        };
        String[] actions = {
                Intent.ACTION_INSTALL_PACKAGE,
                Intent.ACTION_VIEW,
        };
        PackageManager pm = getContext().getPackageManager();
        for (String pkg : targets) {
            for (String action : actions) {
                Intent intent = new Intent(action)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .setPackage(pkg)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                if (pm.resolveActivity(intent, 0) != null) {
                    try {
                        // Read access is granted to the named package explicitly as well as
                        // through the intent flag. A failed start moves on to the next action or
                        // package.
                        getContext().grantUriPermission(pkg, uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(intent);
                        return pkg;
                    } catch (Exception ignored) {}
                }
            }
        }
        // 最后兜底：完全不带 setPackage，让系统挑能处理的
        try {
            // Without a target package, the system picks any handler and the method returns
            // "system"; null means nothing could start, which open reports as "installer not
            // found".
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (pm.resolveActivity(view, 0) != null) {
                getContext().startActivity(view);
                return "system";
            }
        } catch (Exception ignored) {}
        return null;
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Resetting currentId makes a later status call without an id reject with "no active
        // download". The call resolves even when no download was active.
        if (currentId > 0) {
            DownloadManager dm = dm();
            if (dm != null) {
                try { dm.remove(currentId); } catch (Exception ignored) {}
            }
            currentId = 0;
        }
        call.resolve();
    }
}
