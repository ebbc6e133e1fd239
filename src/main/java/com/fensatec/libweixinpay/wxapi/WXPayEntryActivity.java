package com.fensatec.libweixinpay.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fensatec.libweixinpay.FNPayActivity;
import com.fensatec.libweixinpay.WeiXinPlugin;
import com.fensatec.pay.FNOrderMgr;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat delivers the result of a payment; it is reported as Alipay's results are.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String Tag = WXPayEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeiXinPlugin.getInstance().init(getApplicationContext());
        WeiXinPlugin.getInstance().getIWXAPI().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(Tag, "onResp:" + resp.getType() + "," + resp.errCode + "," + resp.errStr);
        boolean isSuc = resp.errCode == BaseResp.ErrCode.ERR_OK;
        if (isSuc) {
            FNPayActivity.close();
        }
        FNOrderMgr.PayResult(isSuc, resp.errStr);
    }
}
