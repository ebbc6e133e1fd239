/*
 * Wraps the WeChat OpenSDK IWXAPI for auth requests, mini program launches and payment. The static
 * api is created and registered once by init. Static methods other than LaunchMiniProgram use it
 * directly, so they require init to have run. order works on a background thread: it posts a
 * form-encoded order with up to three attempts, parses the reply in onResult, and sends a PayReq
 * through doPay. It then reports one status to FNOrderMgr. Auth results reach authResult and are
 * passed to the handler set by setGetAuthCodeCallback.
 */
package com.fensatec.libweixinpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.missions.FNMissions;
import com.fensatec.pay.FNOrderInfo;
import com.fensatec.pay.FNOrderMgr;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinPlugin {

    private static final String TAG = WeiXinPlugin.class.getSimpleName();
    private static WeiXinPlugin instance;
    /**
     * Static and set on the first init call, after which init returns at once whatever context is
     * passed.
     */
    private static boolean isInited = false;
    // 微信接口
    public static IWXAPI api;
    private WXGetAuthCodeHandler getAuthCodehandler;
    private int maxRetryTimes = 3;
    /**
     * Per-attempt connect and read timeouts, in seconds. An attempt index past the end of the
     * array falls back to 5.
     */
    private int ConnectionTimeoutConfigs[] = new int[]{2, 5, 9};

    private WeiXinPlugin() {
    }

    /**
     * Double-checked creation: the class lock is taken only while no instance exists yet.
     */
    public static WeiXinPlugin getInstance() {
        if (instance == null) {
            synchronized (WeiXinPlugin.class) {
                if (instance == null) {
                    instance = new WeiXinPlugin();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {

        if (isInited) {
            return;
        }

        // Set before registration, so later calls do nothing even if registerApp reports failure.
        isInited = true;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        final String appId = FNUtils.getApplicationMetaData("FN_APP_ID");
        // The third argument is the SDK's checkSignature flag.
        api = WXAPIFactory.createWXAPI(ctx, appId, true);
        boolean isSucc = api.registerApp(appId);

        Log.d(TAG, "api.registerApp ConstantsAPI:" + appId);
        // 将应用的appId注册到微信
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                api.registerApp(appId);
            }
        }, new IntentFilter(
                "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

        Log.d(TAG, isSucc ? "success" : "fail");
    }

    /**
     * 返回微信接口
     */
    public IWXAPI getIWXAPI() {
        return api;
    }

    /**
     * 检测是否支持微信支付
     */
    public static boolean checkWXPaySupport() {
        Log.d(TAG, "----> check wx pay support !");
        // Compares the API level reported by the installed WeChat with the SDK's minimum level for
        // payment.
        return api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    public static boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    public static void getAuthCode(final String scope,
                                   final String sign) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        // sign is sent as state, which WeChat returns with the auth response.
        req.state = sign;
        // 向微信发送请求
        WeiXinPlugin.api.sendReq(req);
        Log.d(TAG, "----> wx getAuthCode! scope : " + req.scope);
    }

    /**
     * 拉起微信小程序
     */
    public static void LaunchMiniProgram(String userName,String path) {

        // Makes sure api exists before sending. After the first call, init returns at once.
        WeiXinPlugin.getInstance().init(FNContext.getInstance().getApplicationContext());

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;

        req.path = path;                  // 拉起小程序页面的可带参路径,不填默认拉起小程序首页
        // Always opens the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版

        WeiXinPlugin.api.sendReq(req);
    }

    public void setGetAuthCodeCallback(WXGetAuthCodeHandler cb) {
        this.getAuthCodehandler = cb;
    }

    /**
     * 拉取授权的回调入口
     *
     * @param jsonObject
     * @throws JSONException
     */
    public void authResult(JSONObject jsonObject) throws JSONException {
        // With no handler set, the result is only logged.
        if (getAuthCodehandler != null) {
            Log.d(TAG, "----> wx fire authCodeHandler: " + jsonObject.toString());
            getAuthCodehandler.onGetAuthCodeResult(jsonObject);
        }
        Log.d(TAG, "----> wx authResult: " + jsonObject.toString());
    }

    /**
     * 统一下单
     *
     * @param trade_type
     */
    public void order(final String trade_type) {
        // The network work runs on a new thread, so onResult and FNOrderMgr.OrderStatus are called
        // from that worker thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, String> para = new HashMap<String, String>();

                para.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));

                // The order and role are read when the thread runs, not when order is called.
                FNOrderInfo or = FNOrderResult.getInstance().info;

                FNRoleinfo ri = FNUserinfo.getRoleinfo();

                para.put("game_openid", FNUserinfo.getInstance().FnUid);
                para.put("zone_id", ri.ZoneId + "");
                para.put("role_id", ri.RoleId + "");
                para.put("model_id", or.MoldelId);
                para.put("price", or.Amount + "");
                para.put("params", or.Params);
                para.put("title", or.Title);
                para.put("desc", or.Desc);
                para.put("pid", or.Pid);
                para.put("trade_type", trade_type);

                // Base parameters are copied last, so a base key with the same name replaces the
                // order field.
                Map<String, String> baseParam = FNMissions.createBaseParaMap();
                for (Map.Entry<String, String> set : baseParam.entrySet()) {
                    para.put(set.getKey(), set.getValue());
                }

                String path = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/v2/app_order";

                Log.d(TAG, "[FN][HTTP]post -> " + path);

                boolean isSuccess = false;
                String responseText = null;

                // Example: attempt 0 uses 2000 ms connect and read timeouts, attempt 1 uses 5000
                // ms and attempt 2 uses 9000 ms. A non-200 status or an exception moves on to the
                // next attempt. After three failures, isSuccess stays false and responseText stays
                // null.
                for (int i = 0; i < maxRetryTimes; i++) {
                    try {
                        URL url = new URL(path);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(1000 * (i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] : 5));
                        conn.setReadTimeout(1000 * (i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] : 5));
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Cache-Control", "no-cache");

                        conn.setInstanceFollowRedirects(true); // 允许服务器重定向

                        OutputStream outputStream = conn.getOutputStream();
                        outputStream.write(encodePostParam(para));
                        outputStream.flush();

                        int code = conn.getResponseCode();

                        // Only status 200 counts as success, and the response lines are joined
                        // without newlines.
                        if (code == HttpURLConnection.HTTP_OK) {
                            StringBuffer buffer = new StringBuffer();
                            InputStream inputStream = conn.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            String str = null;
                            while ((str = bufferedReader.readLine()) != null) {
                                buffer.append(str);
                            }
                            isSuccess = true;

                            responseText = buffer.toString();
                            Log.d(TAG, "received: " + responseText);
                            break;
                        } else {
                            Log.d(TAG, "http request status code: " + code);
                            conn.disconnect();
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, ex.getMessage(), ex);
                    }
                }

                WeiXinPlugin.this.onResult(isSuccess, responseText);
            }
        }).start();
    }

    /**
     * Reports exactly one status per order: false for a network failure, a nonzero ret, unparsable
     * JSON or a WeChat that cannot pay, and true when ret is 0, every required data field parses
     * and the pay request is sent.
     */
    private void onResult(boolean isSuccess, String response) {
        // A network failure is reported at once, with no parsing.
        if (!isSuccess) {
            FNOrderMgr.OrderStatus(isSuccess);
            return;
        }

        try {
            JSONObject result = new JSONObject(response);
            int ret = result.getInt("ret");
            if (ret != 0) {
                isSuccess = false;

                // ret -100 also shows the pay-ban screen, and the status is still reported as
                // false.
                if (ret == -100) {
                    FNPayBanActivity.ShowPayBanActivity();
                }

            } else {
                JSONObject data = result.getJSONObject("data");
                String appid = data.getString("appid");
                String partnerid = data.getString("partnerid");
                String prepayid = data.getString("prepayid");
                String pack = data.getString("package");
                String noncestr = data.getString("noncestr");
                String timestamp = data.getString("timestamp");
                String sign = data.getString("sign");

                String extData = "";
                // extData is optional and defaults to an empty string. Every other data field is
                // required, and a missing one throws JSONException, which reports false.
                if (data.has("extData")) {
                    extData = data.getString("extData");
                }

                isSuccess = WeiXinPlugin.doPay(appid, partnerid, prepayid, noncestr, timestamp, pack, sign, extData);
            }
        } catch (JSONException ex) {
            isSuccess = false;
            ex.printStackTrace();
        }

        FNOrderMgr.OrderStatus(isSuccess);
    }

    /**
     * 将Map按照"k1=v1&k2=v2".形式编码
     */
    private byte[] encodePostParam(Map<String, String> map) {
        try {
            StringBuilder sb = new StringBuilder();
            // Entries with a null key or value are skipped. Each key and value is URL-encoded as
            // UTF-8, so title "a b" becomes "title=a+b". The pairs follow HashMap iteration order.
            for (String key : map.keySet()) {
                if (key == null) {
                    continue;
                }
                String value = map.get(key);
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("&");
                }

                sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            String str = sb.toString();
            Log.d(TAG, "post params: " + str);
            return str.getBytes("UTF-8");
        } catch (Throwable tr) {
            // Encoding errors are rethrown unchecked. In order(), the catch for Exception turns
            // them into a failed attempt.
            throw new RuntimeException(tr);
        }
    }

    /**
     * 送起微信支付
     */
    public static boolean doPay(String appid, String partnerid, String prepayid,
                             String noncestr, String timestamp, String packageValue, String sign,
                             String extData) {

        // Returns false and sends nothing when the installed WeChat is below the pay API level.
        if (!WeiXinPlugin.checkWXPaySupport()) {
            return false;
        }

        Log.d(TAG, "dopay send pay req");

        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.packageValue = packageValue;
        req.sign = sign;
        req.extData = extData;

        WeiXinPlugin.api.sendReq(req);
        // true means only that the request was handed to sendReq, whose return value is ignored
        // here.
        return true;
    }

    public static void doShare(int shareType, String url, String title, String des) {

    }

}
