package com.fensatec.libweixinpay.wxapi;

import android.util.Log;

import com.fensatec.libweixinpay.FNPayActivity;
import com.fensatec.pay.FNOrderMgr;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Where WeChat delivers the result of a payment; it is reported as Alipay's results are.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    private static final String Tag = WXPayEntryActivity.class.getSimpleName();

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
