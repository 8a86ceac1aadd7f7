package com.seldevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/**
 * Stand-in for the WeChat app (its sign-in and payment are not rebuilt). It puts com.tencent.mm on
 * the Robolectric device the way the SDK checks it, reads back each request that the SDK hands to
 * WeChat, and answers it as WeChat does, by starting the app's callback activity: a fresh code for
 * a login, paid for a payment, sent for a share; {@link #nextErrCode} makes the next answer a
 * refusal or a cancel instead.
 */
public class WechatApp {
    public static final String PACKAGE = "com.tencent.mm";
    /** The error code of the next answer, 0 for success; reset after each answer. */
    public static int nextErrCode;
    /** The last request WeChat received. */
    public static BaseReq received;

    public static void install() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature(ReflectionHelpers.<String>getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                PACKAGE + ".plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Answers a request that the SDK started WeChat with. */
    public static void answer(Intent request) throws Exception {
        Bundle extras = request.getExtras();
        String caller = extras.getString(ConstantsAPI.APP_PACKAGE);
        BaseResp resp;
        String entry = ".wxapi.WXEntryActivity";
        switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Req auth = new SendAuth.Req(extras);
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.code = UUID.randomUUID().toString().replace("-", "");
                authResp.state = auth.state;
                received = auth;
                resp = authResp;
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq pay = new PayReq();
                pay.fromBundle(extras);
                PayResp payResp = new PayResp();
                payResp.prepayId = pay.prepayId;
                received = pay;
                resp = payResp;
                entry = ".wxapi.WXPayEntryActivity";
                break;
            default:
                received = new SendMessageToWX.Req(extras);
                resp = new SendMessageToWX.Resp();
        }
        resp.transaction = received.transaction;
        resp.errCode = nextErrCode;
        nextErrCode = 0;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://resp/" + resp.getType();
        Intent callback = new Intent().setClassName(caller, caller + entry).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, PACKAGE)
                .putExtra(ConstantsAPI.CHECK_SUM, b.a(content, Build.SDK_INT, PACKAGE));
        Robolectric.buildActivity(Class.forName(callback.getComponent().getClassName())
                .asSubclass(Activity.class), callback).setup();
    }
}
