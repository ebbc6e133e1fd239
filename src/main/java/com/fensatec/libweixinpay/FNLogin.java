/*
 * Static entry points for logging in and for opening the login, phone login and web screens from
 * the game activity. Login returns early while FNMissions still has an account request in flight.
 * Otherwise it switches on the type code. Guest queues a login mission at once. WeChat first asks
 * WeiXinPlugin for an auth code and queues the mission from the async callback. QQ starts Tencent
 * login hosted by the open FNLoginActivity, and its result returns through onActivityResult to the
 * shared loginListener. Type codes other than guest, WeChat and QQ match no case and do nothing.
 * The Tencent client is created lazily once and then reused.
 */
package com.fensatec.libweixinpay;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.IFNHandler;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNLoginHandlerImpl;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.FNUtils;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FNLogin {
    static final String TAG = FNLogin.class.getSimpleName();
    /**
     * Login type codes, passed both to Login and to FNMissions.addLoginMission.
     */
    public static final int GustLogin = 1;
    public static final int  WxLogin = 2;
    public static final int QqLogin = 3;
    public static final int TelLogin = 4;
    public static final int QuickSdkLogin = 5;
    /**
     * Created on the first getTencentInstance call and shared by all later calls.
     */
    public static Tencent mTencent;

    public static Tencent getTencentInstance() {
        // Only the first call reads the app id and the game activity; later calls return the same
        // client even if the game activity has changed since.
        if (mTencent == null) {
            // Called before createInstance so the Tencent SDK treats permission as granted when
            // the client is built.
            Tencent.setIsPermissionGranted(true);
            String AppId =
                    FNUtils.getApplicationMetaData("FN_QQ_APP_ID");
            // The file provider authority is derived from the package name, e.g. package "a.b"
            // gives "a.b.com.tencent.sample.fileprovider".
            String fileprovider = FNUtils.getPackageName() +
                    ".com.tencent.sample.fileprovider";
            Log.d(TAG, "QQ_APP_ID:" + AppId + ",package:" +
                    fileprovider + ",activity:" +
                    FNContext.getInstance().getGameActivity());
            mTencent = Tencent.createInstance(AppId,
                    FNContext.getInstance().getGameActivity(), fileprovider);
        }
        return mTencent;
    }

    /**
     * A single listener, used both by tencent.login and by onActivityResultData, so the result of
     * a QQ login reaches the same object that started it.
     */
    static IUiListener loginListener =
            new BaseUiListener() {
            };


    public static void Login(int loginType, FNLoginHandler handler) {
        // While an account request is pending, the buttons disabled by FNLoginActivity.onLogin are
        // re-enabled and this request is dropped.
        if (!FNMissions.isAccountRequestFinished) {
            Log.d(TAG, "isAccountRequestFinished false");
            FNLoginActivity.enableBtn();
            return;
        }

        switch (loginType) {
            case FNLogin.GustLogin:
                // Guest login needs no parameters, so an empty map is sent.
                FNMissions.addLoginMission(FNLogin.GustLogin,
                        new HashMap<String, String>(), new FNLoginCallback());
                break;
            case FNLogin.WxLogin:
                // The plugin is initialised and the callback is set before getAuthCode, because
                // the code arrives only through that callback.
                WeiXinPlugin.getInstance().init(FNContext.getInstance().getApplicationContext());
                WeiXinPlugin.getInstance().setGetAuthCodeCallback(new WXGetAuthCodeHandler() {
                    @Override
                    public void onGetAuthCodeResult(JSONObject jsonObject) {

                        Log.d(TAG, "onGetAuthCodeResult: "
                                + jsonObject.toString());
                        // Stays false if "isSuccess" is missing, false, or not a boolean, so each
                        // of these cases takes the -110 failure path below.
                        boolean isSuc =
                                false;
                        try {
                            if (jsonObject.getBoolean("isSuccess")) {
                                isSuc =
                                        true;
                                Map<String, String> paraMap = new HashMap<String, String>();
                                paraMap.put("auth_code", jsonObject.getString("auth_code"));
                                FNMissions.addLoginMission(FNLogin.WxLogin,
                                        paraMap, new FNLoginCallback());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!isSuc) {
                            // On failure, both the caller's handler and a new FNLoginHandlerImpl
                            // receive -110 with the raw JSON as the message.
                            handler.onLoginResult(-110,
                                    jsonObject.toString());
                            new FNLoginHandlerImpl().onLoginResult(-110,
                                    jsonObject.toString());
                        }

                    }

                });
                WeiXinPlugin.getAuthCode("snsapi_userinfo",
                        "");
                break;
            case FNLogin.QqLogin:
                Log.d(TAG, "login by qq");

                HashMap<String, Object> params = new HashMap<String, Object>();
                // Asks Tencent to restore landscape when the game activity requested sensor
                // landscape.
                if (FNContext.getInstance().getGameActivity().getRequestedOrientation() ==
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    params.put(Constants.KEY_RESTORE_LANDSCAPE,
                            true);
                }

                params.put(Constants.KEY_SCOPE, "all");

                params.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL,
                        false);

                Log.d(FNLogin.TAG,
                        "login:" + params.toString());

                Log.d(TAG, "login:" + params.toString());

                Tencent tencent = FNLogin.getTencentInstance();
                // Tencent login starts only when there is no valid session, and it is hosted by
                // the open FNLoginActivity, so that screen must be showing. With a valid session,
                // this branch only logs and no mission is queued.
                if (!tencent.isSessionValid()) {
                    Log.d(TAG, "session_invalid:" + FNLoginActivity.getInstance().getLocalClassName());
                    tencent.login(FNLoginActivity.getInstance(), loginListener,
                            params);
                } else {
                    Log.d(TAG, "session_valid"
                            + " openid:" + tencent.getOpenId() +
                            ", token:" + tencent.getAccessToken() +
                            ", qqToken:" + tencent.getQQToken());
                }
                break;
        }
    }

    /**
     * Uses the same WeChat auth-code request as Login, but passes the outcome to the IFNHandler
     * instead of queueing a login mission. With a null handler the result is ignored.
     */
    public static void onBindWx(IFNHandler handler) {
        WeiXinPlugin.getInstance().init(FNContext.getInstance().getApplicationContext());
        WeiXinPlugin.getInstance().setGetAuthCodeCallback(new WXGetAuthCodeHandler() {
            @Override
            public void onGetAuthCodeResult(JSONObject jsonObject) throws JSONException {

                Log.d(TAG, "onGetAuthCodeResult: "
                        + jsonObject.toString());
                boolean isSuc =
                        false;
                try {
                    if (jsonObject.getBoolean("isSuccess")) {
                        isSuc =
                                true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    if (!isSuc) {
                        handler.onFail(-110,
                                jsonObject.toString(), jsonObject);
                    } else {
                        handler.onSuccess(jsonObject);
                    }
                }


            }});
        WeiXinPlugin.getAuthCode("snsapi_userinfo",
                "");
    }

    /**
     * The hosting activity must forward its results here (FNLoginActivity does) so Tencent can
     * deliver the login outcome to loginListener.
     */
    public static void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        Log.d(TAG, "onActivityResult:" + requestCode + ",resultCode:" + resultCode);
        Tencent.onActivityResultData(requestCode,
                resultCode, data, loginListener);
    }

    public static void showLogin(FNLoginHandler
                                         handler) {

        // The handler is only logged; the dialog is opened whatever it is.
        if (handler == null) {
            Log.d(TAG,
                    "set_login_handler null");
        } else {
            Log.d(TAG, "set_login_handler not null");
        }


        showLoginDailog();
    }

    public static void showLoginDailog() {
        Log.d(TAG, "showLoginDailog");
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    public static void showTelLoginDailog() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNTelLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }


    public static void openPrivadyUrl(String url) {
        // A non-null FNWebActivity.instance means a web page is already open, so the request is
        // ignored even if the url differs.
        if (null !=
                FNWebActivity.instance) {
            return;
        }
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("url", url);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    /**
     * QQ login counts as enabled only when the FN_QQ_APP_ID metadata is non-empty.
     */
    public static boolean isQQLoginEnabled() {
        return !TextUtils.isEmpty(FNUtils.getApplicationMetaData("FN_QQ_APP_ID"));
    }


}
