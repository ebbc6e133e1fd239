/*
 * Shows a one-tap phone login screen that reuses a phone number and refresh token cached in
 * preferences, with an option to switch account instead. onCreate stores the screen in a static
 * field, so the static hide() can close it from login callbacks; finish clears that field.
 * onQuickLogin queues a TelLogin mission with the cached values. On success it closes the phone,
 * login and quick-login screens and passes the result to FNLoginHandlerImpl. On failure it deletes
 * the cached token, closes this screen and shows a toast with the message.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNLoginHandlerImpl;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class FNBindTelLoginDetailActivity extends Activity {
    private static String Tag = FNBindTelLoginDetailActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in finish, so hide() only acts while this screen is open.
     */
    private static FNBindTelLoginDetailActivity instance =
            null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_bind_tel_login_detail"));
        hideInterTelNumber();
    }

    /**
     * 隐藏中间四位数
     */
    private void hideInterTelNumber() {
        TextView text =
                (TextView) findViewById(ResourceUtil.getResourcesIdByName(this,"id","fn_bind_tel_login_detail_tel_number"));
        String cacheTel = FNUtils.
                getPreferences(FNContext.getInstance().
                        getApplicationContext(), FNUtils.LOCAL_CACHE_LOGIN_TEL, null);
        // If the layout lacks the view or no number was cached, the text keeps its layout value.
        if (text == null || cacheTel == null) {
            return;
        }
        // Masks the middle four digits of any run of 11 digits, e.g. "13812345678" becomes
        // "138****5678"; a value with no 11-digit run is shown unchanged.
        text.setText(cacheTel.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));

    }

    public void onSwitchAccount(View view) {
        // Drops the cached refresh token before closing, so FNLoginActivity.showTelQuickLogin's
        // non-empty token check stops offering this screen.
        FNUtils.deleteSharedPreferences(FNContext.getInstance().
                getApplicationContext(), FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN);
        hide();
    }

    public static void hide() {
        if (null != instance) {
            instance.finish();
        }
    }

    @Override
    public void finish() {
        // Cleared before super.finish so a later hide() call does not finish this screen a second
        // time.
        instance =
                null;
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }

    public void onQuickLogin(View view) {
        Context context = FNContext.getInstance().getApplicationContext();
        String cacheTel = FNUtils.
                getPreferences(context, FNUtils.LOCAL_CACHE_LOGIN_TEL, null);
        String cacheToken = FNUtils.
                getPreferences(context, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN, null);
        Map<String, String> paraMap =
                new HashMap<String, String>();
        // Either value may be null if the cache was cleared after this screen opened; HashMap
        // stores null values as given.
        paraMap.put("tel", cacheTel);
        paraMap.put("refresh_token", cacheToken);
        FNMissions.addLoginMission(FNLogin.TelLogin, paraMap,
                new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int ret, String msg) {
                        Log.d(Tag
                                , "TelQuickLogin,:" + ret + ",msg:" +
                                        msg);
                        if (ret == 0) {
                            // Closes the phone login and login chooser screens before this one,
                            // then hands the result to the shared handler.
                            FNTelLoginActivity.hide();
                            FNLoginActivity.hide();
                            FNBindTelLoginDetailActivity.hide();
                            new FNLoginHandlerImpl().onLoginResult(ret, msg);
                        } else {
                            // Deletes the token on any non-zero result, so the failed token is not
                            // offered again.
                            FNUtils.deleteSharedPreferences(FNContext.getInstance().
                                    getApplicationContext(), FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN);
                            FNBindTelLoginDetailActivity.hide();
                            ToastUtil.toast("登录失败：" + msg);

                        }
                    }
                });


    }

}
