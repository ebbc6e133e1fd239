/*
 * Receives the outcome of a QQ login through the Tencent IUiListener callbacks. A complete
 * response with ret 0 has its token and timing fields copied into a form map and submitted as a
 * login mission of type 3. Errors, a non-zero ret and cancellation are broadcast through
 * FNNotiBroadcast instead. Only a mission reply of 0 hides the login screen and runs the default
 * login handler.
 */
package com.fensatec.libweixinpay;

import android.util.Log;

import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNLoginHandlerImpl;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNNotiBroadcast;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUiListener implements IUiListener {
    final static String TAG = BaseUiListener.class.getSimpleName();

    @Override
    public void onComplete(Object response) {
        Log.d(TAG, response.toString() + "onComplete--FN");
        int ret = 0;
        try {
            Map<String, String> paraMap = new HashMap<String, String>();
            // The response is read as a JSONObject with an int ret.
            JSONObject json = (JSONObject) response;
            ret = json.getInt("ret");
            // A non-zero ret broadcasts a login failure and ends here. A missing field throws a
            // JSONException that is broadcast as a failure too.
            if (ret != 0) {
                FNNotiBroadcast.onLoginFail(json.getInt("ret") + "", json.toString());
                return;
            }
            // All ten fields are required; numeric ones are turned into decimal strings for the
            // form. Any missing field ends in the catch below, which broadcasts ret "-1".
            paraMap.put("qq_openid", json.getString("openid"));
            paraMap.put("qq_access_token", json.getString("access_token"));
            paraMap.put("pay_token", json.getString("pay_token"));
            paraMap.put("expires_in", json.getInt("expires_in") + "");
            paraMap.put("pf", json.getString("pf"));
            paraMap.put("pfkey", json.getString("pfkey"));
            paraMap.put("login_cost", json.getInt("login_cost") + "");
            paraMap.put("query_authority_cost", json.getInt("query_authority_cost") + "");
            paraMap.put("authority_cost", json.getInt("authority_cost") + "");
            paraMap.put("expires_time", json.getInt("expires_time") + "");
            FNMissions.addLoginMission(3, paraMap, new FNLoginHandler(){
                @Override
                public void onLoginResult(int ret, String msg) {
                    // A non-zero mission result is ignored here, so the login screen stays open.
                    if(ret == 0) {
                        FNLoginActivity.hide();
                        new FNLoginHandlerImpl().onLoginResult(ret, msg);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            FNNotiBroadcast.onLoginFail("-1", e.getMessage());
        }
    }

    @Override
    public void onError(UiError e) {
        Log.d(TAG, "errorMsg:" + e.errorMessage + "errorDetail:" + e.errorDetail + "onError--");
        JSONObject jsRet = new JSONObject();
        try {
            jsRet.put("msg", e.errorMessage);
            jsRet.put("ret", e.errorCode);
            jsRet.put("detail", e.errorDetail);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The error code is sent as a string along with the message; errorDetail is only logged.
        FNNotiBroadcast.onLoginFail(e.errorCode + "", e.errorMessage);

    }

    @Override
    public void onCancel() {
        Log.d(TAG, "onCancel--");
        FNNotiBroadcast.onLoginCancel();

    }

    @Override
    public void onWarning(int warningCode) {
        // Warnings are logged and otherwise have no effect.
        Log.d(TAG, "onWarning--" );
    }
}
