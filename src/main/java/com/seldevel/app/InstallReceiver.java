/*
 * Receives the status broadcast of a PackageInstaller session committed by ApkUpdatePlugin.open
 * and turns it into feedback for the user. A pending-confirmation status launches the system
 * confirmation intent carried in the extras. Success and each failure code show a localized long
 * toast, and failures have the system's status message appended.
 */
package com.seldevel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * PackageInstaller session commit 的回调。
 *
 * 状态分三类：
 *   STATUS_PENDING_USER_ACTION (-1) : 系统要求用户在确认页手动点"安装"，把
 *     EXTRA_INTENT 拿出来 startActivity，拉起官方的安装确认 Activity。
 *   STATUS_SUCCESS  (0)            : 已安装成功。
 *   其他                          : 失败 → Toast 提示具体原因。
 */
public class InstallReceiver extends BroadcastReceiver {
    private static final String TAG = "ApkUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // A broadcast without a status extra counts as a generic failure and gets the default
        // message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.d(TAG, "install status = " + status + "  msg = " + msg);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // From Android 13 the typed getParcelableExtra overload is used; older releases only
            // have the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirm != null) {
                // NEW_TASK is needed to start an activity from a receiver's context. If the intent
                // is missing, nothing is shown and the install does not proceed.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception e) {
                    Log.w(TAG, "cannot open install confirm screen: " + e.getMessage());
                    toast(context, "سىستېما قاچىلاش ئېكرانىنى ئاچالمىدى");
                }
            }
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            toast(context, "قاچىلاش مۇۋەپپەقىيەتلىك");
            return;
        }

        String text;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                text = "قاچىلاش ئۈزۈلدى"; break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                text = "سىستېما بۇ APK نى توسۇپ قويدى (تەڭشەكتىكى «نامەلۇم مەنبە» ئىجازىتىنى تەكشۈرۈڭ)"; break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                text = "مەۋجۇت ئەپ بىلەن توقۇنۇشتى (كونا ئەپنى ئۆچۈرۈپ قايتا سىناڭ)"; break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                text = "بۇ ئۈسكۈنىگە ماس كەلمەيدۇ (Android نەشرى تۆۋەن بولۇشى مۇمكىن)"; break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                text = "APK ھۆججىتى بۇزۇلغان — قايتا چۈشۈرۈڭ"; break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                text = "بوشلۇق يېتىشمىدى — تېلېفون بوشلۇقىنى تازىلاڭ"; break;
            default:
                text = "قاچىلاش مەغلۇپ بولدى"; break;
        }
        // The system's own message, when present and non-empty, follows a dash after the fixed
        // text to give the exact cause.
        if (msg != null && msg.length() > 0) {
            text = text + " — " + msg;
        }
        toast(context, text);
    }

    private void toast(Context context, String text) {
        try {
            // Posting to the main looper lets the toast appear whatever thread delivers the
            // broadcast. The application context is used because the posted code may run after
            // onReceive returns.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            });
        } catch (Exception ignored) {}
    }
}
