/*
 * Starts a native WeChat authorization from JavaScript and hands the returned code and state back
 * to the waiting call. login checks the appid, saves it to the "ak_wxopen" preferences and a
 * static field, confirms the app is installed, and builds a userinfo-scope auth request. It parks
 * the call in a static slot before sending, and handleResp later empties that slot and resolves or
 * rejects the call. Static code can recover the appid through getAppId from memory or from
 * preferences.
 */
package com.seldevel.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat OPEN platform (移动应用) OAuth 拉起原生微信授权。
 *
 * 用 com.tencent.mm.opensdk 直接打开微信拿 code，
 * 授权结果交给 handleResp()，后者 resolve pending 的 PluginCall（返回 {code,state}）。
 */
@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends Plugin {

    private static final String PREFS = "ak_wxopen";
    private static final String KEY_APPID = "appid";

    /**
     * Static so the static handleResp can reach it. It holds one login at a time, and a new login
     * replaces any call it held, rejecting it.
     */
    private static PluginCall pendingCall;
    private static String appId = "";

    @PluginMethod
    public void login(PluginCall call) {
        String appid = call.getString("appid", "");
        if (appid == null || appid.isEmpty()) {
            call.reject("appid is empty");
            return;
        }
        Context appContext = getContext().getApplicationContext();
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_APPID, appid).apply();
        // Also kept in memory so that getAppId can skip the preferences read while the process
        // lives.
        appId = appid;
        IWXAPI api = WXAPIFactory.createWXAPI(appContext, appid, true);
        if (!api.isWXAppInstalled()) {
            call.reject("wx_not_installed");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        String state = call.getString("state", "");
        // An empty state gets a generated one: "ak" followed by the current time in milliseconds.
        req.state = (state == null || state.isEmpty()) ? ("ak" + System.currentTimeMillis()) : state;
        if (pendingCall != null) pendingCall.reject("wx_login_replaced");
        pendingCall = call;
        // Keep-alive holds the call open after login returns, so handleResp can settle it later.
        call.setKeepAlive(true);
        // A failed send empties the slot, so a later handleResp finds nothing to settle.
        if (!api.sendReq(req)) {
            pendingCall = null;
            call.reject("wx_send_failed");
        }
    }

    public static boolean hasPending() {
        return pendingCall != null;
    }

    /** 回传授权结果，兑现 pending 的 PluginCall。 */
    public static void handleResp(SendAuth.Resp resp) {
        // The slot is read and cleared first, so each call is settled at most once; a response
        // with no pending call is dropped.
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) return;
        // Only ERR_OK with a non-null code resolves; a null state is returned as "".
        if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK && resp.code != null) {
            JSObject ret = new JSObject();
            ret.put("code", resp.code);
            ret.put("state", resp.state == null ? "" : resp.state);
            call.resolve(ret);
        } else {
            // A null response counts as the SDK's common error, so every failure rejects as
            // "wx_err_" plus a code, cancels included.
            int errCode = resp == null ? BaseResp.ErrCode.ERR_COMM : resp.errCode;
            call.reject("wx_err_" + errCode);
        }
    }

    /** 内存 appid 为空时从 prefs 读。 */
    public static String getAppId(Context ctx) {
        if (appId == null || appId.isEmpty()) {
            appId = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_APPID, "");
        }
        return appId == null ? "" : appId;
    }
}
