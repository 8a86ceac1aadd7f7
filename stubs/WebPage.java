package com.seldevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the app's web page, whose JavaScript does not run under Robolectric. It gives the
 * device a WebView package, starts MainActivity, posts each plugin call into Capacitor's JavaScript
 * entry as the page does, and takes back each answer that the bridge sends, with what the app shows
 * outside the page (toasts, activities it starts). As the start, it runs a file of calls, one a
 * line such as {@code DeviceId.get {}}, on a device with WeChat ({@link WechatApp}):
 * {@code mvn -q -B test -Dtest=WebPage -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
    public MainActivity activity;
    public WebView webView;
    /** What the app showed outside the page since the last call. */
    public final List<String> shown = new ArrayList<>();
    private int callbackId;
    private int toasts;

    public static WebPage open() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
        WebPage page = new WebPage();
        page.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page.webView = page.activity.getBridge().getWebView();
        return page;
    }

    /** Posts one call as the page does; returns what the bridge hands to window.Capacitor.fromNative. */
    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        shown.clear();
        String id = String.valueOf(++callbackId);
        JSObject message = new JSObject();
        message.put("callbackId", id);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        JSONObject answer = null;
        long end = System.currentTimeMillis() + 10_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = look() ? 0 : answer == null ? 0 : quiet + 1;
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (answer == null && js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        return answer;
    }

    /**
     * Notes the toasts and activities the app showed and answers them as the device's user does:
     * WeChat's screens, the install-unknown-apps setting (granted), the installer's screen
     * (confirmed). True when there was any.
     */
    private boolean look() throws Exception {
        boolean any = false;
        List<Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < all.size(); toasts++, any = true) {
            shown.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; any = true) {
            shown.add("activity: " + new Intent(i).replaceExtras((Bundle) null).toUri(0));
            if (i.getComponent() != null && WechatApp.PACKAGE.equals(i.getComponent().getPackageName())) {
                WechatApp.answer(i);
            } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            } else if (SystemInstaller.CONFIRM_INSTALL.equals(i.getAction())) {
                SystemInstaller.confirm();
            }
        }
        return any;
    }

    @Test
    public void run() throws Exception {
        WechatApp.install();
        WebPage page = open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String[] call = line.trim().split("[. ]", 3);
            JSONObject answer = page.call(call[0], call[1], call.length > 2 ? call[2] : "{}");
            System.out.println(line.trim() + " -> " + (answer == null ? "no answer"
                    : answer.getBoolean("success") ? "resolved " + answer.optString("data")
                    : "rejected: " + answer.getJSONObject("error").getString("message")));
            for (String s : page.shown) System.out.println("  " + s);
        }
    }
}
