/*
 * Turns a JSON payment payload from a page into a WeChat OpenSDK PayReq and hands it to the WeChat
 * app. The API object is created and registered on every call, before the payload is parsed.
 */
package cn.net.torrarex.putuo.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPay {
    public static void pay(Context context, String payData) throws JSONException {
        IWXAPI api = WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Any missing key or invalid JSON throws JSONException here or below, before sendReq, so
        // nothing is sent.
        JSONObject dataJson = new JSONObject(payData);

        PayReq req = new PayReq();
        // The keys mix cases ("appId" and "nonceStr" but "partnerid" and "prepayid"), and the page
        // must send them exactly as written.
        req.appId =      dataJson.getString("appId");
        req.partnerId =  dataJson.getString("partnerid");
        req.prepayId =   dataJson.getString("prepayid");
        req.nonceStr =   dataJson.getString("nonceStr");
        req.timeStamp =  dataJson.getString("timeStamp");
        req.packageValue = dataJson.getString("package");
        req.sign =       dataJson.getString("paySign");
        api.sendReq(req);
    }
}
