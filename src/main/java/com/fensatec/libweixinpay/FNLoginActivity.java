/*
 * Login chooser screen. onCreate stores the screen and its method buttons in static fields, so the
 * static helpers enableBtn, disableBtn, hide and checkPrivacy can act on it from other classes.
 * Which buttons show is read from the FN_LOGIN_METHOD metadata. Each login click first requires
 * the privacy checkbox and then disables the buttons against repeated taps. Guest, WeChat and QQ
 * go through FNLogin.Login. Phone login opens the quick-login screen when a valid cached token
 * exists; otherwise it closes this screen and opens the phone login dialog. onResume and the back
 * key re-enable the buttons. onActivityResult forwards to FNLogin so QQ results arrive.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.FNContext;
import com.fensatec.FNQqGroup;
import com.fensatec.conf.GameConf;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

import java.util.Arrays;
import java.util.List;

public class FNLoginActivity extends Activity {
    private static String Tag = FNLoginActivity.class.getSimpleName();
    /**
     * Set in onCreate and cleared in finish; FNLogin's QQ path uses it as the Tencent host
     * activity.
     */
    static FNLoginActivity instance =
            null;


    private CheckBox checkbox;

    private ImageView addGroupBtn;

    //防止重复点击
    private static ConstraintLayout telBtn;
    /**
     * Static so the static enable and disable helpers can reach them without a screen reference;
     * they hold the views of the most recently created screen.
     */
    private static ConstraintLayout wxBtn;
    private static ConstraintLayout qqBtn;
    private static ConstraintLayout guestBtn;

    public static void enableBtn() {
        Log.d(Tag, "enableBtn");
        if (guestBtn != null) {
            guestBtn.setClickable(true);
        }
        if (telBtn != null) {
            telBtn.setClickable(true);
        }
        if (wxBtn != null) {
            wxBtn.setClickable(true);
        }
        // Re-applies metadata-driven visibility each time the buttons are re-enabled; this line
        // uses the current screen.
        instance.buildLoginMethods();
    }

    private static void disableBtn() {
        Log.d(Tag, "disableBtn");
        if (guestBtn != null) {
            guestBtn.setClickable(false);
        }
        if (telBtn != null) {
            telBtn.setClickable(false);
        }
        if (wxBtn != null) {
            wxBtn.setClickable(false);
        }
    }

    /**
     * Returns null when no login screen is open; the null case is only logged.
     */
    public static FNLoginActivity getInstance() {
        if (instance == null) {
            Log.d(Tag, "instance is null");
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_login"));
        instance = this;
        wxBtn =
                (ConstraintLayout) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "wechat"));
        qqBtn =
                (ConstraintLayout) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "qq"));
        telBtn =
                (ConstraintLayout) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "tel"));

        guestBtn =
                (ConstraintLayout) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "guest"));
        checkbox =
                (CheckBox) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "checkBox"));

        addGroupBtn =
                (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_add_group"));

        // The buttons must be looked up first, because buildLoginMethods sets their visibility.
        buildLoginMethods();
        // INVISIBLE hides the group button but keeps its space when no group URL is configured.
        addGroupBtn.setVisibility(TextUtils.isEmpty(GameConf.qqGroupUrl) ? View.INVISIBLE : View.VISIBLE);

        checkbox.setChecked(FNContext.isCheckPrivacy);
    }

    public void buildLoginMethods() {
        String methodsStr = FNUtils.getApplicationMetaData("FN_LOGIN_METHOD");
        // With no metadata, WeChat, phone and guest are shown and QQ is hidden.
        if (TextUtils.isEmpty(methodsStr)) {
            methodsStr = "WX|TEL|GUEST";
        }
        Log.d(Tag, "methodsStr:" + methodsStr);
        // TextUtils.split takes a regex, hence the escaped pipe; "WX|QQ" gives ["WX","QQ"]. Tokens
        // are compared exactly, so "wx" or " QQ" enables no button.
        String[] loginMethods = TextUtils.split(methodsStr, "\\|");

        Log.d(Tag,
                TextUtils.join(",", loginMethods));
        List<String> list = Arrays.asList(loginMethods); //Arrays.asList()方法处理数组
        wxBtn.setVisibility(list.contains("WX") ? View.VISIBLE : View.GONE);
        qqBtn.setVisibility(list.contains("QQ") ? View.VISIBLE : View.GONE);
        telBtn.setVisibility(list.contains("TEL") ? View.VISIBLE : View.GONE);
        guestBtn.setVisibility(list.contains("GUEST") ? View.VISIBLE : View.GONE);
    }

    public void onPrivacyClick(View view) {
        Log.d(Tag, "onPrivacyClick");
        FNLogin.openPrivadyUrl(FNUtils.getApplicationMetaData("FN_PRIVACY_URL"));
    }


    public void onPrivacyChecked(View view) {
        // Flips the box on each call, whatever its current state.
        checkbox.setChecked(!checkbox.isChecked());
    }

    public void onJoinQQGroup(View view) {
        FNQqGroup.joinQqGroup();
    }

    public void onWxLogin(View view) {
        Log.d(Tag, "qq login clicked");
        onLogin(view, FNLogin.WxLogin,
                new FNLoginCallback());
    }

    public void onQqLogin(View view) {
        Log.d(Tag, "qq login clicked");
        onLogin(view, FNLogin.QqLogin,
                new FNLoginCallback());
    }

    /**
     * 手机登录
     *
     * @param view
     */
    public void onTelLogin(View view) {
        Log.d(Tag, "tel login clicked");
        // If privacy is not accepted, nothing is disabled or opened.
        if (!checkPrivacy(view)) {
            return;
        }

        // The quick-login screen opens on top, and this screen stays open with its buttons
        // enabled.
        if (showTelQuickLogin()) {
            return;
        }

        // Buttons are disabled and this screen is closed before the phone dialog opens.
        disableBtn();
        FNLoginActivity.this.finish();
        FNLogin.showTelLoginDailog();
    }


    public void onGuestLogin(View view) {
        Log.d(Tag, "guest login clicked");
        onLogin(view, FNLogin.GustLogin,
                new FNLoginCallback());
    }

    private boolean showTelQuickLogin() {
        Context context = FNContext.getInstance().getApplicationContext();
        String cacheTel = FNUtils.
                getPreferences(context, FNUtils.LOCAL_CACHE_LOGIN_TEL, null);
        String cacheToken = FNUtils.
                getPreferences(context, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN, null);
        String cacheTokenExpired = FNUtils.
                getPreferences(context, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED, null);
        // Despite the name, this is in seconds, matching the stored expiry; e.g. expiry 1000
        // passes at 999 and 1000 and fails at 1001.
        long curMillis =
                System.currentTimeMillis() / 1000;
        // Quick login is offered only when the phone, token and expiry are all non-empty and the
        // expiry is not yet past.
        if (!TextUtils.isEmpty(cacheTel) &&
                !TextUtils.isEmpty(cacheToken) && !TextUtils.isEmpty(cacheTokenExpired) &&
                curMillis <= Long.parseLong(cacheTokenExpired)) {
            Intent intent =
                    new Intent(FNContext.getInstance().getGameActivity(),
                            FNBindTelLoginDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            FNContext.getInstance().getGameActivity().startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    private void onLogin(View view, int loginType, FNLoginHandler handler) {
        if (!checkPrivacy(view)) {
            return;
        }
        // Disabling before the call blocks a second tap from queueing another login; FNLogin.Login
        // re-enables the buttons itself if an earlier request is still pending.
        disableBtn();
        FNLogin.Login(loginType, new FNLoginCallback());
    }

    private boolean checkPrivacy(View view) {
        // An unchecked box shows the fn_privacy_msg string as a toast and blocks the action.
        if (!checkbox.isChecked()) {
            ToastUtil.toast(getString(ResourceUtil.getResourcesIdByName(this,
                    "string", "fn_privacy_msg")));
            return false;
        }
        return true;
    }


    public static void hide() {
        if (null != instance) {
            instance.finish();
        }
    }

    @Override
    public void finish() {
        instance =
                null;
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "onResume");
        // Re-enables the buttons whenever the screen returns, e.g. after an external WeChat or QQ
        // page closes.
        FNLoginActivity.enableBtn();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not close this screen; it only re-enables the
        // buttons.
        FNLoginActivity.enableBtn();
        Log.d(Tag, "onBackPressed");
    }

    private void privacyCheck() {

        // Looks the checkbox up again and can only tick it, never untick it.
        CheckBox checkbox =
                (CheckBox) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "checkBox"));
        if (!checkbox.isChecked()) {
            checkbox.setChecked(true);
        }
    }

    public static void checkPrivacy() {
        // Ticks the box only when FNContext.isCheckPrivacy is true and a login screen is open; any
        // exception is swallowed.
        if (FNContext.isCheckPrivacy) {
            try {
                FNLoginActivity ctx =
                        FNLoginActivity.getInstance();
                if (ctx != null) {
                    ctx.privacyCheck();
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(Tag, "onActivityResult:" + requestCode + ",resultCode:" + resultCode + "");
        Log.d(Tag, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // Passes the result to FNLogin so Tencent can finish a QQ login through loginListener.
        FNLogin.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }
}
