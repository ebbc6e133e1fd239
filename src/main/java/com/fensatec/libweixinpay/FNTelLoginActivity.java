/*
 * Handles phone-number login in two steps. Get code checks the number with TelUtil, disables the
 * button and asks FNMissions for an SMS code. On the UI thread, it then either remembers the
 * number and starts a 60-second countdown or re-enables the button. Login needs a code of at least
 * 6 characters, disables its button and submits a TelLogin mission. On success it closes the
 * screen, caches codeTel in shared preferences and passes the result to FNLoginHandlerImpl. The
 * static instance lets hide() close the screen from static code, and finish clears it and cancels
 * the countdown.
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
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;
import com.fensatec.util.device_id.TelUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNTelLoginActivity extends Activity {
    /**
     * Set in onCreate and cleared in finish. While non-null, hide() can close the open screen.
     */
    static FNTelLoginActivity instance = null;
    private static String Tag = FNTelLoginActivity.class.getSimpleName();
    /**
     * Static, so it is not tied to one activity object. finish cancels it so the countdown stops
     * when the screen closes.
     */
    private static CountDownTimer countDownTimer;
    /**
     * The number the last SMS code was sent to; a successful login caches it.
     */
    private String codeTel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_tel_login"));

        FNTelLoginActivity.instance = this;

        final EditText telInput = (EditText) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_tel_phone")));
        final EditText codeInput = (EditText) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_tel_verification_code")));

        ImageView backBtn = (ImageView) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_tel_back")));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(Tag, "back clicked");
                // Back closes this screen and reopens the login dialog, returning the user to the
                // choice of login method.
                finish();
                FNLogin.showLoginDailog();
            }
        });

        final TextView getCodeBtn = (TextView) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_tel_get_code_txt")));
        getCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(Tag, "get code clicked");

                String tel = telInput.getText().toString();
                // An invalid number shows a toast, sends no request and leaves the button
                // clickable.
                if (!TelUtil.isTel(tel)) {
                    ToastUtil.toast(getString(ResourceUtil.getResourcesIdByName(FNTelLoginActivity.this, "string", "fn_tel_invalid")));
                    return;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("tel", tel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Disabled before the request so repeated taps cannot ask for several codes. In
                // this method, only the failure branch below enables it again.
                getCodeBtn.setClickable(false);
                FNMissions.getVerifyCodeMission(json, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(final int ret, String msg) {
                        // fire callback
                        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {                                                                                            
                                // This runs through the UI thread handler post, where the views
                                // may be touched. ret 0 means the code was sent.
                                if (ret == 0) {
                                    // tel was read when the button was tapped, so codeTel is the
                                    // number this code went to.
                                    codeTel = tel;
                                    // 60 * 1000 = 60000 ms in total, with 1000 ms ticks, so the
                                    // timer runs for 60 one-second steps.
                                    countDownTimer = new CountDownTimerUtil(getCodeBtn, 60 * 1000, 1000, "获取验证码");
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
        });

        final TextView loginBtn = (TextView) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "tel_login_txt")));
        loginBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                Log.d(Tag, "tel login clicked");

                // An empty code returns silently, 1 to 5 characters shows the invalid-code toast,
                // and 6 or more goes on to the request.
                if (TextUtils.isEmpty(codeInput.getText().toString())) {
                    return;
                }
                if (codeInput.getText().toString().length() < 6) {
                    ToastUtil.toast(getString(ResourceUtil.getResourcesIdByName(FNTelLoginActivity.this, "string", "fn_code_invalid")));
                    return;
                }
                loginBtn.setClickable(false);
                Map<String, String> para = new HashMap<String, String>();
                // Only the code goes into para. The phone number is not sent with the login
                // mission.
                para.put("code", codeInput.getText().toString());

                FNMissions.addLoginMission(FNLogin.TelLogin, para, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int ret, String msg) {
                        Log.d(Tag, "TelLoginMission result,:" + ret + ",msg:" + msg);

                        // On failure the screen stays open and the login button becomes clickable
                        // again.
                        if (ret != 0) {
                            ToastUtil.toast(getString(ResourceUtil.getResourcesIdByName(FNTelLoginActivity.this, "string", "fn_login_failed")));
                            loginBtn.setClickable(true);
                        }
                        else{

                            // The screen is closed before the number is cached and the shared
                            // callback runs.
                            FNTelLoginActivity.hide();

                            // The phone number is cached only after a successful login: the number
                            // the code was sent to, even if the input has changed since.
                            FNUtils.write2SharedPreferences(FNContext.getInstance().getApplicationContext(),
                                    FNUtils.LOCAL_CACHE_LOGIN_TEL,codeTel);


                            // do callback
                            FNLoginHandlerImpl finalHandler = new FNLoginHandlerImpl();
                            // ret is 0 here, so the shared handler receives the success along with
                            // the mission's message.
                            finalHandler.onLoginResult(ret, msg);
                        }

                    }
                });


            }
        });
    }

    public static void hide() {
        if (FNTelLoginActivity.instance != null) {
            FNTelLoginActivity.instance.finish();
        }
    }

    @Override
    public void finish() {
        // Clearing the instance first keeps hide() from acting on a closing screen. The 0, 0
        // transition closes it without animation.
        FNTelLoginActivity.instance = null;
        if(countDownTimer != null)
            countDownTimer.cancel();
        super.finish();
        FNTelLoginActivity.this.overridePendingTransition(
                0, 0);
    }

}
