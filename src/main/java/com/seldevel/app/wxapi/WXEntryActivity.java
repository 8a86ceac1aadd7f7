/*
 * Receives the intent that WeChat starts this activity with, lets the SDK parse it and call back
 * onReq or onResp on this instance, and forwards only sign-in responses to WechatLoginPlugin. It
 * finishes itself inside onCreate and has no layout of its own.
 */
package com.seldevel.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.seldevel.app.WechatLoginPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录 / 分享的回调页：交给 SDK 解析，授权结果转给 WechatLoginPlugin。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The appid comes from WechatLoginPlugin, and the SDK uses it when parsing the callback
        // intent.
        WXAPIFactory.createWXAPI(getApplicationContext(), WechatLoginPlugin.getAppId(this), true)
                .handleIntent(getIntent(), this);
        finish();
    }

    /**
     * Requests that WeChat sends to the app are ignored; only responses matter here.
     */
    @Override
    public void onReq(BaseReq req) {}

    @Override
    public void onResp(BaseResp resp) {
        // Share responses also arrive at this activity and are dropped here.
        if (resp instanceof SendAuth.Resp) WechatLoginPlugin.handleResp((SendAuth.Resp) resp);
    }
}
