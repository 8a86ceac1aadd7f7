/*
 * Returns the device's ANDROID_ID to JavaScript as value, resolving with an empty string when the
 * lookup throws or yields null, so the call never rejects.
 */
package com.seldevel.app;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 获取 Android 设备标识(ANDROID_ID)，取不到时返回空字符串。
 */
@CapacitorPlugin(name = "DeviceId")
public class DeviceIdPlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(
                    getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        } catch (Throwable ignored) {}
        // A null result is turned into the same empty string as a thrown error.
        if (androidId == null) androidId = "";
        JSObject ret = new JSObject();
        ret.put("value", androidId);
        call.resolve(ret);
    }
}
