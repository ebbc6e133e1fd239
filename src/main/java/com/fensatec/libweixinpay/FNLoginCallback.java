package com.fensatec.libweixinpay;

import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNLoginHandlerImpl;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

/**
 * Login result of the guest, WeChat and chooser logins. Success closes the chooser; a failure is
 * shown, gives the chooser's buttons back and is told to the game.
 */
public class FNLoginCallback implements FNLoginHandler {
    private static final String Tag = FNLoginCallback.class.getSimpleName();

    @Override
    public void onLoginResult(int ret, String msg) {
        Log.d(Tag, "onLoginResult:" + ret + ",msg:" + msg);
        if (ret == 0) {
            FNLoginActivity.hide();
        } else {
            ToastUtil.toast(FNContext.getInstance().getApplicationContext().getString(ResourceUtil.getResourcesIdByName(
                    FNContext.getInstance().getApplicationContext(), "string", "fn_login_failed")));
            if (FNLoginActivity.getInstance() != null) {
                FNLoginActivity.enableBtn();
            }
        }
        new FNLoginHandlerImpl().onLoginResult(ret, msg);
    }
}
