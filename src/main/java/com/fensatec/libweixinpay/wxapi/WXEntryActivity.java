/*
 * Receives WeChat's callback intents. It initialises WeiXinPlugin, hands the intent to the WeChat
 * API with itself as handler, and finishes at once, so it shows nothing. Only auth responses are
 * acted on: they become a JSON object of isSuccess and auth_code, passed to
 * WeiXinPlugin.authResult. Other responses are logged and dropped.
 */
package com.fensatec.libweixinpay.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fensatec.libweixinpay.WeiXinPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where WeChat delivers its answers for this app; an auth answer goes on to
 * WeiXinPlugin.authResult.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String Tag = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin is initialised here before getIWXAPI is used, so this works even when the
        // activity is the first thing WeChat opens.
        WeiXinPlugin.getInstance().init(getApplicationContext());
        WeiXinPlugin.getInstance().getIWXAPI().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(Tag, "onResp:" + resp.getType() + "," + resp.errCode);
        if (!(resp instanceof SendAuth.Resp)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // isSuccess is true only for ERR_OK; the code is passed on whatever the outcome.
            json.put("isSuccess", resp.errCode == BaseResp.ErrCode.ERR_OK);
            json.put("auth_code", ((SendAuth.Resp) resp).code);
            WeiXinPlugin.getInstance().authResult(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
