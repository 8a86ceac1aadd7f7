/*
 * Hosts the web app in the bridge activity, registering the app's native plugins and then
 * adjusting the bridge's WebView so that pinch zoom works without on-screen zoom buttons.
 */
package com.seldevel.app;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge and its set of
        // plugins.
        registerPlugin(WechatLoginPlugin.class);
        registerPlugin(WechatSdkPlugin.class);
        registerPlugin(DeviceIdPlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        registerPlugin(ScreenOrientationPlugin.class);
        super.onCreate(savedInstanceState);
        // 隐藏浏览器风格的缩放按钮：
        //   - setBuiltInZoomControls(true)  → 保留 pinch-zoom（用户可捏合缩放）
        //   - setDisplayZoomControls(false) → 但强制不显示 - / + 缩放按钮悬浮层
        hideZoomControls();
    }

    private void hideZoomControls() {
        try {
            // The bridge or its WebView may be absent; both are checked, and any error is
            // swallowed, leaving the default zoom settings.
            if (bridge == null) return;
            WebView webView = bridge.getWebView();
            if (webView == null) return;
            WebSettings settings = webView.getSettings();
            // 保留 pinch-zoom 能力
            settings.setBuiltInZoomControls(true);
            // 但关闭悬浮的 + / - 缩放按钮
            settings.setDisplayZoomControls(false);
        } catch (Exception ignored) {}
    }
}
