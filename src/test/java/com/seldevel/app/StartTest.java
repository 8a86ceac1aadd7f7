/*
 * Robolectric tests open MainActivity through WebPage and post plugin calls the way the page does.
 * They check that all five plugins answer, that the WebView allows pinch zoom without on-screen
 * buttons, that DeviceId returns the device's ANDROID_ID, and that ScreenOrientation locks to
 * sensor-based portrait or landscape and unlocks.
 */
package com.seldevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.webkit.WebSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithFivePluginsAndPinchZoom() throws Exception {
        WebPage page = WebPage.open();
        // Each row holds a plugin, a method, options, and the expected rejection message, or null
        // when the call must succeed. WeChat is not installed in this test, so share rejects.
        String[][] calls = {
            {"WechatLogin", "login", "{}", "appid is empty"},
            {"WechatSdk", "share", "{\"appid\":\"wx5e1c9a3f00d2b7c4\"}", "wx_not_installed"},
            {"DeviceId", "get", "{}", null},
            {"ApkUpdate", "cancel", "{}", null},
            {"ScreenOrientation", "unlock", "{}", null},
        };
        for (String[] call : calls) {
            JSONObject answer = page.call(call[0], call[1], call[2]);
            // If a plugin never answers, call returns null and this line throws, so the loop also
            // proves that every plugin is registered.
            assertEquals(call[3], answer.has("error") ? answer.getJSONObject("error").getString("message") : null);
        }
        WebSettings settings = page.webView.getSettings();
        // Built-in zoom enables pinch zoom, and the on-screen zoom buttons stay hidden.
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
    }

    @Test
    public void deviceIdAnswersAndroidId() throws Exception {
        JSONObject answer = WebPage.open().call("DeviceId", "get", "{}");
        String androidId = Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // WebPage.open stores a random 64-bit value as 16 hex digits; the length check confirms
        // the plugin reads that value and not some default.
        assertEquals(16, androidId.length());
        assertEquals(androidId, answer.getJSONObject("data").getString("value"));
    }

    @Test
    public void screenOrientationLocksAndUnlocks() throws Exception {
        WebPage page = WebPage.open();
        JSONObject answer = page.call("ScreenOrientation", "lock", "{\"orientation\":\"portrait\"}");
        assertEquals("portrait", answer.getJSONObject("data").getString("orientation"));
        // Portrait maps to the sensor variant, so either upright rotation is allowed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.activity.getRequestedOrientation());
        page.call("ScreenOrientation", "lock", "{\"orientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        // An unknown value is rejected and the earlier landscape lock stays in force.
        answer = page.call("ScreenOrientation", "lock", "{\"orientation\":\"sideways\"}");
        assertEquals("orientation must be 'landscape' or 'portrait'", answer.getJSONObject("error").getString("message"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
        assertTrue(page.call("ScreenOrientation", "unlock", "{}").getBoolean("success"));
        // Unlock returns the activity to UNSPECIFIED, so the system decides the orientation again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());
    }
}
