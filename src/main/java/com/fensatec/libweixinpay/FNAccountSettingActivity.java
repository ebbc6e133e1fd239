/*
 * Account settings screen that starts WeChat or phone-number binding. onWXBind obtains an auth
 * code through FNLogin.onBindWx and passes it with the role's Uid to BindWXMission. onTelBind
 * opens FNBindTelLoginActivity from the game activity. The static instance, set in onCreate and
 * cleared in finish, lets static code close the screen through hide().
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.fensatec.FNContext;
import com.fensatec.FNLifecycleBroadcast;
import com.fensatec.IFNHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.missions.FNResponseHandler;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

import org.json.JSONObject;

public class FNAccountSettingActivity extends Activity {
    /**
     * Null whenever no settings screen is open; hide() and onBackBtn depend on this.
     */
    static FNAccountSettingActivity instance = null;
    private static String Tag = FNAccountSettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_account_setting"));

    }

    public void onWXBind(View v) {
        // Already bound accounts get a toast and no request is sent.
        if (FNUserinfo.getInstance().IsBindWx) {
            ToastUtil.toast("已绑定微信");
            return;
        }
        FNLogin.onBindWx(new IFNHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // A missing auth_code or role is only logged, so the user sees no message in
                    // that case.
                    FNAccountSettingActivity.BindWXMission(obj.getString("auth_code"), FNUserinfo.getRoleinfo().Uid);
                } catch (Exception e) {
                    Log.d(Tag, e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String msg, JSONObject obj) {
                Log.d(Tag, msg);
                ToastUtil.toast("微信绑定失败 " + code + "," + msg);
            }
        });
    }

    public void onTelBind(View v) {
        if (FNUserinfo.getInstance().IsBindTel) {
            ToastUtil.toast("已绑定手机号");
            return;
        }

        // Started from the game activity, so the bind screen does not depend on this screen
        // staying open.
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNBindTelLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }


    /**
     * The mission response may arrive off the UI thread, so handling is posted to the UI handler.
     * The bound flag is set and the screen closed only when the request succeeded and ret is 0.
     * The server's msg is shown whenever it parses; otherwise a bind failure is shown.
     */
    public static void BindWXMission(String authcode, String roleid) {
        FNMissions.addBindWXMission(authcode, roleid, new FNResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, final String msg) {
                Log.d(Tag, msg);
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        int ret = 0;
                        try {
                            JSONObject json = new JSONObject(msg);
                            ret = json.getInt("ret");
                            // A transport failure whose body still parses with ret 0 shows the
                            // server msg but leaves the bound flag unset and the screen open.
                            if (isSuccess && ret == 0) {
                                FNUserinfo.getInstance().IsBindWx = true;
                                FNAccountSettingActivity.hide();
                            }
                            ToastUtil.toast(json.getString("msg"));
                        } catch (Exception e) {
                            Log.d(Tag, e.getMessage());
                            ToastUtil.toast("微信绑定失败");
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

    /**
     * Finishes through instance rather than this, which is the same object while the screen is
     * open.
     */
    public void onBackBtn(View view) {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(Tag, "onBackPressed");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "onResume");
    }

    @Override
    public void finish() {
        // Cleared before super.finish(), so a hide() during or after closing does nothing.
        instance = null;

        FNLifecycleBroadcast.getInstance().onFoldFloatsRoundView(3);
        super.finish();
        // Zero animation resources make the screen close without a transition.
        overridePendingTransition(0, 0);
    }
}
