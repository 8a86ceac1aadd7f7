/*
 * Receives the intent that WeChat starts this activity with after a payment, lets the SDK parse it
 * and call back onResp, and hands payment results to WechatSdkPlugin. It finishes itself inside
 * onCreate and has no layout.
 */
package com.seldevel.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.seldevel.app.WechatSdkPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付的回调页：交给 SDK 解析，支付结果转给 WechatSdkPlugin。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The appid comes from WechatSdkPlugin, and the SDK uses it when parsing the callback
        // intent.
        WXAPIFactory.createWXAPI(getApplicationContext(), WechatSdkPlugin.getAppId(this), true)
                .handleIntent(getIntent(), this);
        finish();
    }

    /**
     * Requests from WeChat are ignored; this activity only relays responses.
     */
    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        // Any response type other than PayResp that reaches this activity is dropped.
        if (resp instanceof PayResp) WechatSdkPlugin.handlePayResp((PayResp) resp);
    }
}
