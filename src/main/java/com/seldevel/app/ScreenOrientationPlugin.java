/*
 * Lets JavaScript lock the activity to sensor-driven landscape or portrait and later release the
 * lock. Both methods post the change to the UI thread and resolve without waiting for it.
 */
package com.seldevel.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 屏幕方向锁定插件（dynamic orientation）。
 *
 * 用法：
 *   ScreenOrientation.lock({orientation:'landscape'})  → 横屏（随传感器翻转）
 *   ScreenOrientation.lock({orientation:'portrait'})   → 竖屏（随传感器翻转）
 *   ScreenOrientation.unlock()                          → 恢复默认方向控制
 *
 * 通过 Activity.setRequestedOrientation 实现。
 */
@CapacitorPlugin(name = "ScreenOrientation")
public class ScreenOrientationPlugin extends Plugin {

    @PluginMethod
    public void lock(PluginCall call) {
        // With no argument the lock defaults to landscape; any value other than the two names is
        // rejected.
        String dir = call.getString("orientation", "landscape");
        final int orientation;
        if ("landscape".equals(dir)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("portrait".equals(dir)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else {
            call.reject("orientation must be 'landscape' or 'portrait'");
            return;
        }
        final Activity act = getActivity();
        // Without an attached activity the orientation cannot change, so the call is rejected.
        if (act == null) { call.reject("no activity"); return; }
        // setRequestedOrientation 在主线程调用
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                act.setRequestedOrientation(orientation);
            }
        });
        JSObject result = new JSObject();
        result.put("orientation", dir);
        // Resolves with the requested name, possibly before the posted change has run.
        call.resolve(result);
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        final Activity act = getActivity();
        if (act == null) { call.reject("no activity"); return; }
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                // UNSPECIFIED lets the system choose the orientation again instead of pinning
                // either axis.
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        call.resolve();
    }
}
