package com.fensatec.missions;

import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.notifier.FNNotiBroadcast;
import com.fensatec.user.FNUserinfo;

/**
 * The last step of every login: tells the game the account, or the failure.
 */
public class FNLoginHandlerImpl implements FNLoginHandler {
    private static final String Tag = FNLoginHandlerImpl.class.getSimpleName();

    @Override
    public void onLoginResult(int ret, String msg) {
        if (ret != 0) {
            FNNotiBroadcast.onLoginFail(ret + "", msg);
            return;
        }
        FNContext.acceptPrivacy();
        // A login held for the real-name check is told when FNPayProvider.onFcmFinished clears
        // the flag and calls this again.
        if (FNContext.isLoginCbHolded) {
            Log.d(Tag, "login held until the real-name check ends");
            return;
        }
        FNNotiBroadcast.onLoginSuccess(FNUserinfo.getInstance().FnUid);
    }
}
