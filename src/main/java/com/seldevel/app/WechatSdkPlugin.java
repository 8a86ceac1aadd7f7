/*
 * Runs WeChat payment and sharing for JavaScript callers. Both pay and share save any supplied
 * appid to the same "ak_wxopen" preferences key the login plugin uses, resolve the appid through
 * getAppId, and check that the app is installed. pay parks its call in a static slot that
 * handlePayResp later empties and settles. share builds its message on a single background thread,
 * which may read a file, decode base64 or download a thumbnail, then sends on the UI thread. When
 * a text or image send fails and a url was given, share sends a plain web card instead. Thumbnails
 * are shrunk and JPEG-compressed toward 32 KB.
 */
package com.seldevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 原生微信能力：支付与分享。
 *
 * OPEN(移动应用) AppID 由 JS 侧随调用运行时下发，存入 SharedPreferences 供后续调用使用。
 */
@CapacitorPlugin(name = "WechatSdk")
public class WechatSdkPlugin extends Plugin {

    private static final String PREFS = "ak_wxopen";
    private static final String KEY_APPID = "appid";

    /**
     * Shared by api(), getAppId and saveAppId; an empty value means no appid is known yet.
     */
    private static String appId = "";
    /**
     * Holds one payment at a time and is static so that handlePayResp can reach it.
     */
    private static PluginCall pendingPayCall;

    /**
     * A single thread, so share jobs are prepared one at a time in the order they were submitted.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    /** 统一 appid 来源：内存 → SharedPreferences → 空。 */
    public static String getAppId(Context ctx) {
        if (appId == null || appId.isEmpty()) {
            appId = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_APPID, "");
        }
        return appId == null ? "" : appId;
    }

    private static void saveAppId(Context ctx, String value) {
        // Null becomes "", so memory and preferences never hold null; apply() writes to disk in
        // the background.
        appId = value == null ? "" : value;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_APPID, appId).apply();
    }

    /**
     * A new handle is made on each call from the static appId, so getAppId or saveAppId must have
     * set that field first.
     */
    private IWXAPI api() {
        return WXAPIFactory.createWXAPI(getContext().getApplicationContext(), appId, true);
    }

    /** 直接发起微信支付（App 端 SDK）。
     *  参数：appid? partnerId prepayId nonceStr timeStamp sign packageValue(默认Sign=WXPay)
     *  返回 { paid:true }；用户取消 reject("wx_pay_cancel")；拉起失败 reject("wx_send_failed")。 */
    @PluginMethod
    public void pay(PluginCall call) {
        String appid = call.getString("appid", "");
        // A supplied appid replaces the saved one; without one, the last saved appid is used.
        if (appid != null && !appid.isEmpty()) saveAppId(getContext(), appid);
        String appId = getAppId(getContext());
        if (appId.isEmpty()) {
            call.reject("appid is empty");
            return;
        }
        IWXAPI iwxapi = api();
        if (!iwxapi.isWXAppInstalled()) {
            call.reject("wx_not_installed");
            return;
        }
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = call.getString("partnerId", "");
        req.prepayId = call.getString("prepayId", "");
        req.nonceStr = call.getString("nonceStr", "");
        req.timeStamp = call.getString("timeStamp", "");
        req.sign = call.getString("sign", "");
        req.packageValue = call.getString("packageValue", "Sign=WXPay");
        // Only prepayId is checked here; the other fields go to the SDK as given, even when empty.
        if (req.prepayId == null || req.prepayId.isEmpty()) {
            call.reject("prepayId is empty");
            return;
        }
        // Stored and kept alive before sendReq, rejecting any earlier payment it replaces. A failed
        // send clears it so handlePayResp finds nothing to settle.
        if (pendingPayCall != null) pendingPayCall.reject("wx_pay_replaced");
        pendingPayCall = call;
        call.setKeepAlive(true);
        if (!iwxapi.sendReq(req)) {
            pendingPayCall = null;
            call.reject("wx_send_failed");
        }
        // 结果由 handlePayResp() 兑现 pendingPayCall。
    }

    /** App 端原生微信分享。
     *  type: webpage(默认) / text / image
     *  网页卡片透传 title/desc/url/imgurl(http)/scene。
     *  text/image 发送失败时，若有 url 则降级为网页卡片。 */
    @PluginMethod
    public void share(PluginCall call) {
        String appid = call.getString("appid", "");
        if (appid != null && !appid.isEmpty()) saveAppId(getContext(), appid);
        String appId = getAppId(getContext());
        if (appId.isEmpty()) {
            call.reject("appid is empty");
            return;
        }
        IWXAPI api = api();
        if (!api.isWXAppInstalled()) {
            call.reject("wx_not_installed");
            return;
        }
        // Any type other than "text" or "image" takes the webpage path, so an unknown type must
        // have a url.
        final String type = call.getString("type", "webpage");
        final String textContent = call.getString("text", "");
        final String webUrl = call.getString("url", "");
        final String imageContent = call.getString("image", "");
        if ("text".equals(type)) {
            if (textContent == null || textContent.isEmpty()) { call.reject("text is empty"); return; }
        } else if ("image".equals(type)) {
            if (imageContent == null || imageContent.isEmpty()) { call.reject("image is empty"); return; }
        } else {
            if (webUrl == null || webUrl.isEmpty()) { call.reject("url is empty"); return; }
        }
        // Only "timeline" picks the timeline scene; any other value, unknown ones included, sends
        // to a chat session.
        final String scene = call.getString("scene", "session");
        final boolean timeline = "timeline".equals(scene);
        // Runs off the calling thread because decoding an image or fetching a thumbnail can block
        // on file or network I/O.
        pool.execute(() -> {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            if ("text".equals(type)) {
                WXTextObject textObj = new WXTextObject();
                textObj.text = textContent;
                WXMediaMessage msg = new WXMediaMessage(textObj);
                msg.description = textContent;
                req.transaction = "text" + System.currentTimeMillis();
                req.message = msg;
            } else if ("image".equals(type)) {
                // An image that can't be decoded leaves the message null, which skips the direct
                // send so only the card fallback can run.
                byte[] raw = decodeImage(imageContent);
                if (raw == null || raw.length <= 0) {
                    req.message = null;
                } else {
                    WXImageObject imgObj = new WXImageObject(raw);
                    WXMediaMessage msg = new WXMediaMessage(imgObj);
                    msg.title = call.getString("title", "Arman Kino");
                    msg.description = call.getString("desc", "");
                    // The thumbnail is optional, so a failed thumbnail still sends the full image.
                    byte[] thumb = thumbFromBytes(raw);
                    if (thumb != null) msg.thumbData = thumb;
                    req.transaction = "image" + System.currentTimeMillis();
                    req.message = msg;
                }
            } else {
                WXWebpageObject obj = new WXWebpageObject();
                obj.webpageUrl = webUrl;
                WXMediaMessage msg = new WXMediaMessage(obj);
                msg.title = call.getString("title", "Arman Kino");
                msg.description = call.getString("desc", "");
                // The thumbnail comes over the network; an empty or failing imgurl gives a card
                // with no thumbnail.
                byte[] thumb = loadThumb(call.getString("imgurl", ""));
                if (thumb != null) msg.thumbData = thumb;
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
            }
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline
                                 : SendMessageToWX.Req.WXSceneSession;
            // The fallback card is built only for text and image; buildCardReq returns null
            // without a url, and then a failed send just rejects.
            SendMessageToWX.Req cardReq = ("text".equals(type) || "image".equals(type))
                    ? buildCardReq(call, timeline)
                    : null;
            boolean canSendRaw = req.message != null;
            // sendReq and settling the call both run on the UI thread.
            getActivity().runOnUiThread(() -> {
                boolean ok = false;
                if (canSendRaw) ok = api.sendReq(req);
                // Example: an image that fails to decode, with a url given, skips the direct send
                // and sends the card, and the call resolves with sent:true.
                if (!ok && cardReq != null) ok = api.sendReq(cardReq);
                if (ok) {
                    JSObject out = new JSObject();
                    out.put("sent", true);
                    out.put("scene", timeline ? "timeline" : "session");
                    call.resolve(out);
                } else {
                    call.reject("wx_send_failed");
                }
            });
        });
    }

    /**
     * Builds a web card with no thumbnail, using the same title and desc defaults as the webpage
     * path, or returns null when url is empty.
     */
    private SendMessageToWX.Req buildCardReq(PluginCall call, boolean timeline) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) return null;
        WXWebpageObject obj = new WXWebpageObject();
        obj.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(obj);
        msg.title = call.getString("title", "Arman Kino");
        msg.description = call.getString("desc", "");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return req;
    }

    /** PayResp.errCode 0=成功 -2=用户取消。 */
    public static void handlePayResp(PayResp resp) {
        // The slot is read and cleared first, so each payment call is settled at most once and a
        // stray response is dropped.
        PluginCall call = pendingPayCall;
        pendingPayCall = null;
        if (call == null) return;
        if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            JSObject r = new JSObject();
            r.put("paid", true);
            call.resolve(r);
        } else {
            int code = resp == null ? BaseResp.ErrCode.ERR_COMM : resp.errCode;
            // ERR_USER_CANCEL maps to "wx_pay_cancel"; every other code, including ERR_COMM for a
            // null response, rejects as "wx_pay_err_" plus the code.
            if (code == BaseResp.ErrCode.ERR_USER_CANCEL) call.reject("wx_pay_cancel");
            else call.reject("wx_pay_err_" + code);
        }
    }

    /**
     * Downloads with 4-second connect and read timeouts; any failure, such as a bad URL, an HTTP
     * error or an image that won't decode, returns null.
     */
    private static byte[] loadThumb(String src) {
        if (src == null || src.isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(src).openConnection();
            c.setConnectTimeout(4000); c.setReadTimeout(4000);
            c.setRequestProperty("User-Agent", "arman-kino/1.0");
            Bitmap bmp = BitmapFactory.decodeStream(c.getInputStream());
            if (bmp == null) return null;
            int w = bmp.getWidth(), h = bmp.getHeight();
            int max = Math.max(w, h);
            // The factor is ceil(max/120), so the longer side ends at 120 px or less; for 1000x600
            // it is 1119/120 = 9, scaling to 111x66.
            int factor = Math.max(1, (max + 119) / 120);
            if (factor > 1) {
                int nw = w / factor, nh = h / factor;
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                // If scaling returns null, the original bitmap is kept and compressed at full
                // size.
                if (scaled != null) { bmp.recycle(); bmp = scaled; }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int q = 80;
            // Quality tries 80, 65, 50, 35, 20 and 5; the attempt at 5 is returned whatever its
            // size.
            while (true) {
                out.reset();
                bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
                byte[] b = out.toByteArray();
                if (b.length <= 32 * 1024 || q <= 15) {
                    bmp.recycle();
                    return b;
                }
                q -= 15;
            }
        } catch (Throwable t) {
            return null;
        } finally { try { if (c != null) c.disconnect(); } catch (Throwable ign) {} }
    }

    /**
     * 图片源兼容：
     * - data:image/...;base64,... / raw base64 字符串 / content:// -> 直接 base64 解码
     * - file:// 或本地路径 -> 读取本地文件为字节，读取失败时回退到 base64 解码
     * 返回 null 表示源无效。
     */
    private static byte[] decodeImage(String src) {
        if (src == null || src.isEmpty()) return null;
        try {
            if (src.startsWith("data:")) {
                int comma = src.indexOf(',');
                // The comma must have data after it; otherwise the whole string falls through to
                // the path and base64 handling below.
                if (comma > 0 && comma < src.length() - 1) {
                    return Base64.decode(src.substring(comma + 1), Base64.DEFAULT);
                }
            }
            String local = src;
            if (local.startsWith("file://")) local = local.substring("file://".length());
            if (local.startsWith("/") || (!local.startsWith("content://") && local.contains("/"))) {
                File file = new File(local);
                // Files must be between 1 byte and just under 32 MB; anything else falls through
                // to decoding the original string as base64.
                if (file.exists() && file.length() > 0 && file.length() < 32L * 1024 * 1024) {
                    byte[] buf = new byte[(int) file.length()];
                    FileInputStream in = null;
                    int n = -1;
                    try {
                        in = new FileInputStream(file);
                        n = in.read(buf);
                    } finally {
                        try { if (in != null) in.close(); } catch (Throwable ignore) {}
                    }
                    if (n > 0) return buf;
                }
            }
        } catch (Throwable t) {
            // An exception in the data or file branch returns null at once; for example, a
            // malformed data: payload never reaches the base64 attempt below.
            return null;
        }
        try {
            return Base64.decode(src, Base64.DEFAULT);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Applies the same 120 px downscale and stepped JPEG quality as loadThumb to bytes already in
     * memory, returning null if they don't decode.
     */
    private static byte[] thumbFromBytes(byte[] raw) {
        if (raw == null || raw.length == 0) return null;
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bmp == null) return null;
            int w = bmp.getWidth(), h = bmp.getHeight();
            int max = Math.max(w, h);
            int factor = Math.max(1, (max + 119) / 120);
            if (factor > 1) {
                int nw = w / factor, nh = h / factor;
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                if (scaled != null) { bmp.recycle(); bmp = scaled; }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int q = 80;
            while (true) {
                out.reset();
                bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
                byte[] b = out.toByteArray();
                if (b.length <= 32 * 1024 || q <= 15) { bmp.recycle(); return b; }
                q -= 15;
            }
        } catch (Throwable t) { return null; }
    }
}
