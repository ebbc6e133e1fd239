/*
 * Phone binding screen. A valid number gets an SMS code request, and on success the code button
 * runs a 60-second countdown. The six-digit code is then posted to /app/bind_tel. A ret of 0
 * closes the screen, caches the number the code was sent to, marks the user as bound and runs the
 * default login handler. Mission callbacks may arrive off the UI thread, so every view and toast
 * change is posted to the UI thread handler.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNLoginHandlerImpl;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNBindTelLoginActivity extends Activity {

    private static String Tag = FNBindTelLoginActivity.class.getSimpleName();
    private EditText telInput, codeInput;
    private TextView getCodeBtn;
    private ImageView bindBtn;
    /**
     * The number the last SMS code was sent to; a successful bind caches it.
     */
    private String codeTel;
    /**
     * Static, so it outlives the activity that started it; finish() cancels it so onFinish does
     * not touch a closed screen's view.
     */
    private static CountDownTimer countDownTimer;
    static FNBindTelLoginActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "onCreate");
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_bind_tel_login"));
        telInput = (EditText) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_bind_tel_phone"));
        bindBtn = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_bind_tel_submit"));
        getCodeBtn = (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_bind_tel_get_code_txt"));
        codeInput = (EditText) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_bind_tel_verification_code"));
    }

    public void OnBackBtnClick(View V) {
        Log.d(Tag, "back clicked");
        // Going back closes this screen and reopens the login dialog.
        instance.finish();
        FNLogin.showLoginDailog();
    }

    public void OnGetCodeBtnClick(View v) {
        Log.d(Tag, "get code clicked");
        String tel = telInput.getText().toString();
        if (!TelUtil.isTel(tel)) {
            ToastUtil.toast("手机号格式不正确");
            return;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("tel", tel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Disabled before the request goes out. A failure re-enables it at once; a success leaves
        // it disabled until the countdown's onFinish.
        getCodeBtn.setClickable(false);
        FNMissions.getVerifyCodeMission(param, new FNLoginHandler() {
            @Override
            public void onLoginResult(final int ret, String msg) {
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 0) {
                            // Records the number only once a code was actually sent, so the bind
                            // step caches that number.
                            codeTel = tel;
                            // 60000 ms at 1000 ms steps ticks once per second, showing "59s" and
                            // downward on the button, then shows the finish tip.
                            countDownTimer = new CountDownTimerUtil(getCodeBtn, 60000L, 1000L, "获取验证码");
                            countDownTimer.start();
                        } else {
                            ToastUtil.toast("验证码发送失败");
                            getCodeBtn.setClickable(true);
                            Log.d(Tag, "set getCodeBtn true");
                        }
                    }
                });
            }
        });
    }

    public void OnBindBtnClick(View v) {
        Log.d(Tag, "tel login clicked");
        // An empty code is ignored silently; any other length than six gets a toast.
        if (TextUtils.isEmpty(codeInput.getText().toString())) {
            return;
        }
        if (codeInput.getText().toString().length() != 6) {
            ToastUtil.toast("验证码不正确");
            return;
        }
        // Stays disabled while the request runs. It is re-enabled for a non-zero ret or a response
        // that fails to parse.
        bindBtn.setClickable(false);
        FNMissions.addToQueue(new FNMissions.SendHttpRequestMission("/app/bind_tel", 5) {
            @Override
            public void onPrepareParam(Map<String, String> paramMap) {
                paramMap.put("code", codeInput.getText().toString());
                Log.d(Tag, paramMap.toString());
            }

            @Override
            protected void onResult(boolean ok, final String msg) {
                // The superclass handling runs first, then the UI work is posted.
                super.onResult(ok, msg);
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        int ret = 1;
                        try {
                            Log.d(Tag, msg);
                            JSONObject json = new JSONObject(msg);
                            ret = json.getInt("ret");
                            if (ret == 0) {
                                FNBindTelLoginActivity.hide();
                                // Stores the number the code was sent to, even if the input has
                                // changed since.
                                FNUtils.write2SharedPreferences(FNContext.getInstance().getApplicationContext(), FNUtils.LOCAL_CACHE_LOGIN_TEL, codeTel);
                                FNUserinfo.getInstance().IsBindTel = true;
                                ToastUtil.toast("成功绑定手机号");
                                // Reuses the default login handler with ret 0 once binding
                                // succeeds.
                                new FNLoginHandlerImpl().onLoginResult(ret, "");
                            } else {
                                ToastUtil.toast("绑定手机号失败");
                                bindBtn.setClickable(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.toast("绑定手机号失败");
                            bindBtn.setClickable(true);
                        }
                    }
                });
            }
        });
    }

    public static void hide() {
        if (instance != null) {
            instance.finish();
        }
    }

    public void finish() {
        // Cleared first so hide() becomes a no-op; the shared timer is then cancelled.
        instance = null;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.finish();
        overridePendingTransition(0, 0);
    }
}
