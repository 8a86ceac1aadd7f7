/*
 * Robolectric tests for the WeChat plugins posted through WebPage. WechatApp puts WeChat on the
 * device and answers each request the SDK hands it by starting the callback activities in wxapi,
 * while keeping the request in WechatApp.received for checks. Setting WechatApp.nextErrCode turns
 * only the next answer into an error. The tests cover login, pay and the three share types, and
 * also each job when WeChat is absent.
 */
package com.seldevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    private static final String APPID = "wx5e1c9a3f00d2b7c4";
    /**
     * The same image is served over HTTP as a share thumbnail and inlined as a data URL for an
     * image share.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * Payment options as the page sends them, with no appid; the plugin copies these fields into
     * the PayReq.
     */
    private static final String PAY = "{\"partnerId\":\"1900000109\",\"prepayId\":\"wx2014102720093955\","
            + "\"nonceStr\":\"5K8264ILTKCH16CQ\",\"timeStamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4\"}";

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void loginAnswersCodeAndState() throws Exception {
        // Puts WeChat on the device, so the SDK's installed check passes.
        WechatApp.install();
        WebPage page = WebPage.open();
        JSONObject data = page.call("WechatLogin", "login", "{\"appid\":\"" + APPID + "\",\"state\":\"s1\"}")
                .getJSONObject("data");
        assertEquals("s1", data.getString("state"));
        // WechatApp makes the code from a UUID with its dashes removed, which gives 32 characters.
        assertEquals(32, data.getString("code").length());
        // -2 makes only the next answer an error, and the plugin rejects with wx_err_ followed by
        // the code.
        WechatApp.nextErrCode = -2;
        assertEquals("wx_err_-2", error(page.call("WechatLogin", "login", "{\"appid\":\"" + APPID + "\"}")));
        // Without an appid, login is rejected before WeChat is asked.
        assertEquals("appid is empty", error(page.call("WechatLogin", "login", "{}")));
    }

    @Test
    public void payReachesWechatAndAnswers() throws Exception {
        WechatApp.install();
        WebPage page = WebPage.open();
        // A new process: the appid that login saved is all there is.
        ReflectionHelpers.setStaticField(WechatSdkPlugin.class, "appId", "");
        page.call("WechatLogin", "login", "{\"appid\":\"" + APPID + "\"}");
        // The payment answer comes back through WXPayEntryActivity, and the plugin resolves with
        // paid true.
        assertTrue(page.call("WechatSdk", "pay", PAY).getJSONObject("data").getBoolean("paid"));
        PayReq req = (PayReq) WechatApp.received;
        assertEquals(APPID, req.appId);
        assertEquals("wx2014102720093955", req.prepayId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("C380BEC2BFD727A4", req.sign);
        // The plugin sets the package value itself; PAY does not carry it.
        assertEquals("Sign=WXPay", req.packageValue);
        WechatApp.nextErrCode = -2;
        // An error code of -2 on a payment is reported as a cancel.
        assertEquals("wx_pay_cancel", error(page.call("WechatSdk", "pay", PAY)));
        // With only prepayId given, the payment is rejected as wx_send_failed.
        assertEquals("wx_send_failed", error(page.call("WechatSdk", "pay", "{\"prepayId\":\"wx2014102720093955\"}")));
        // A missing prepayId is rejected before any request reaches WeChat.
        assertEquals("prepayId is empty", error(page.call("WechatSdk", "pay", "{\"partnerId\":\"1900000109\"}")));
    }

    @Test
    public void shareSendsCardsTextAndImages() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Base64.getDecoder().decode(PNG);
        server.createContext("/poster.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            WechatApp.install();
            WebPage page = WebPage.open();
            String imgurl = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";
            // With a url the share becomes a webpage card, and its thumbnail is fetched from
            // imgurl on the local server.
            JSONObject data = page.call("WechatSdk", "share", "{\"appid\":\"" + APPID + "\",\"url\":\"https://a.example/f/42\","
                    + "\"imgurl\":\"" + imgurl + "\",\"scene\":\"timeline\"}").getJSONObject("data");
            assertEquals("timeline", data.getString("scene"));
            SendMessageToWX.Req req = (SendMessageToWX.Req) WechatApp.received;
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("https://a.example/f/42", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            // A non-null thumbnail shows that imgurl was fetched and attached to the card.
            assertNotNull(req.message.thumbData);

            // This call has no appid and no scene: the appid saved by the first share is reused,
            // and the scene defaults to session.
            data = page.call("WechatSdk", "share", "{\"type\":\"text\",\"text\":\"Hello\"}").getJSONObject("data");
            assertEquals("session", data.getString("scene"));
            req = (SendMessageToWX.Req) WechatApp.received;
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals("Hello", ((WXTextObject) req.message.mediaObject).text);

            // The data URL is decoded, so the image object holds exactly the PNG's bytes.
            page.call("WechatSdk", "share", "{\"type\":\"image\",\"image\":\"data:image/png;base64," + PNG + "\"}");
            req = (SendMessageToWX.Req) WechatApp.received;
            assertEquals(png.length, ((WXImageObject) req.message.mediaObject).imageData.length);

            // When an image cannot be decoded, the share falls back to a webpage card built from
            // url.
            page.call("WechatSdk", "share", "{\"type\":\"image\",\"image\":\"%%%\",\"url\":\"https://a.example/f/7\"}");
            req = (SendMessageToWX.Req) WechatApp.received;
            assertEquals("https://a.example/f/7", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutWechatEachJobAnswersNotInstalled() throws Exception {
        // WechatApp.install is not called, so every job is rejected even though an appid is given.
        WebPage page = WebPage.open();
        String appid = "{\"appid\":\"" + APPID + "\",";
        assertEquals("wx_not_installed", error(page.call("WechatLogin", "login", appid + "\"state\":\"s\"}")));
        assertEquals("wx_not_installed", error(page.call("WechatSdk", "pay", appid + "\"prepayId\":\"p\"}")));
        assertEquals("wx_not_installed", error(page.call("WechatSdk", "share", appid + "\"url\":\"https://a.example\"}")));
    }
}
