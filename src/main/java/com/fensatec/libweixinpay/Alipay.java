/*
 * Creates an order on the backend and then pays for it through the Alipay SDK, reporting both
 * outcomes through FNOrderMgr. order() builds form parameters from the current order, the role and
 * the base mission map, and POSTs them on a worker thread with up to three attempts. onResult
 * reads the reply and calls OrderStatus; on ret 0 it starts PayTask.payV2 on another thread with
 * the returned order string. The SDK result is posted to mHandler, which treats resultStatus
 * "9000" as paid and calls PayResult. So OrderStatus always comes first, and PayResult follows
 * only when an order string was handed to the SDK.
 */
package com.fensatec.libweixinpay;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.fensatec.FNContext;
import com.fensatec.missions.FNMissions;
import com.fensatec.pay.FNOrderInfo;
import com.fensatec.pay.FNOrderMgr;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Alipay {
    private static final String TAG = Alipay.class.getSimpleName();
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * The upper bound on POST attempts in order(); the loop stops early on the first HTTP 200.
     */
    private int maxRetryTimes = 3;
    /**
     * Timeouts in seconds, indexed by attempt number and used for both connect and read: attempt 0
     * waits 2 s, attempt 1 waits 5 s, attempt 2 waits 9 s.
     */
    private int[] ConnectionTimeoutConfigs = new int[]{2, 5, 9};

    private static Alipay instance;
    /**
     * Lazily creates the one shared instance; the null check is repeated inside the lock so two
     * threads passing the first check do not both construct it.
     */
    public static Alipay getInstance(){
        if (instance == null) {
            synchronized (Alipay.class){
                if (instance == null) {
                    instance = new Alipay();
                }
            }
        }
        return instance;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            Log.d(TAG, msg.what+","+msg.toString());
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw map that payV2 returned.
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    boolean isSuc = TextUtils.equals(resultStatus, "9000");
                    // Only a confirmed payment closes the pay screen; any other status leaves it
                    // open, and PayResult gets false with the SDK memo.
                    if (isSuc) {
                        FNPayActivity.close();
                    }
                    FNOrderMgr.PayResult(isSuc, payResult.getMemo());
                    break;
                }
                // Only logs the outcome; nothing in this file posts SDK_AUTH_FLAG.
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AliAuthResult authResult = new AliAuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Log.d(TAG, "授权成功：" + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        Log.d(TAG, "授权失败：" + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void order(){
        Thread orderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Order and role are read once when the thread starts, so a later change to the
                // current order does not affect this request.
                FNOrderInfo order = FNOrderResult.getInstance().info;
                FNRoleinfo role = FNUserinfo.getRoleinfo();
                Map<String, String> paraMap = new HashMap<String, String>();
                paraMap.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                paraMap.put("game_openid", FNUserinfo.getInstance().FnUid);
                paraMap.put("zone_id", role.ZoneId + "");
                paraMap.put("role_id", role.RoleId + "");
                paraMap.put("model_id", order.MoldelId);
                paraMap.put("price", (order.Amount) + "");
                paraMap.put("params", order.Params);
                paraMap.put("title", order.Title);
                paraMap.put("desc", order.Desc);
                paraMap.put("pid", order.Pid);
                paraMap.put("trade_type", "APP");

                // Base parameters are copied after the order fields, so a base key with the same
                // name overwrites the order value.
                Map<String, String> baseParam = FNMissions.createBaseParaMap();
                for (Map.Entry<String, String> entry : baseParam.entrySet()) {
                    paraMap.put(entry.getKey(), entry.getValue());
                }

                String urlString = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/wxpay/ali/order";
                Log.d(TAG, "[FN][HTTP]post -> " +  urlString);

                boolean isSuccess = false;
                String responseText = null;

                // Each attempt opens a fresh connection. A non-200 status or an exception moves on
                // to the next attempt. After three failures isSuccess is false and responseText is
                // null.
                for (int retryTimes = 0; retryTimes < maxRetryTimes; retryTimes++) {
                    try {
                        //1.新建URL对象
                        URL url = new URL(urlString);
                        //2.打开链接，connection即是表示该链接的一个对象
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        //3.设置链接属性
                        conn.setRequestMethod("POST");
                        // For example, retryTimes 1 gives 1000 * 5 = 5000 ms; an index past the
                        // table falls back to 5 s.
                        conn.setConnectTimeout(
                                1000 * (retryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[retryTimes] : 5));
                        conn.setReadTimeout(
                                1000 * (retryTimes < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[retryTimes] : 5));
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("Cache-Control", "no-cache");
                        conn.setInstanceFollowRedirects(true);

                        //4.写入post参数
                        OutputStream outputStream = conn.getOutputStream();
                        outputStream.write(encodePostParam(paraMap));
                        outputStream.flush();

                        //5.连接服务器
                        int code = conn.getResponseCode();
                        //6.如果连接接上了，结果为ok，得到接收到的流信息
                        if (code == HttpURLConnection.HTTP_OK) {
                            StringBuffer buffer = new StringBuffer();
                            InputStream inputStream = conn.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            String line = null;
                            while ((line = bufferedReader.readLine()) != null) {
                                buffer.append(line);
                            }
                            // Lines are joined without separators, so the body must parse as JSON
                            // with its newlines removed.
                            isSuccess = true;
                            responseText = buffer.toString();
                            Log.d(TAG, "received: " + responseText);
                            break;
                        }else{
                            Log.d(TAG, "http request status code: " + code);
                        }
                        //7.关闭链接
                        conn.disconnect();
                    } catch (Exception e) {
                        // A failure in a later attempt cannot leave an earlier value behind, since
                        // a success always breaks out of the loop.
                        isSuccess = false;
                        Log.d(TAG, e.getMessage(), e);
                    }
                }
                // Runs on the order thread, not the UI thread.
                onResult(isSuccess, responseText);
            }
        });
        orderThread.start();
    }

    public void setEnv(EnvUtils.EnvEnum env){
        EnvUtils.setEnv(env);
    }

    private void onResult(boolean isSuccess, String responseText) {
        // A transport failure reports OrderStatus(false) and returns before any JSON parsing, so
        // the SDK is never started.
        if (!isSuccess) {
            FNOrderMgr.OrderStatus(isSuccess);
            return;
        }
        try {
            JSONObject json = new JSONObject(responseText);
            // Only ret 0 starts payment. -100 additionally opens the pay-ban screen. Any other
            // non-zero value, or a missing ret, data, order_info or sandbox field, reports
            // OrderStatus(false).
            int ret = json.getInt("ret");
            if (ret == 0) {
                JSONObject jsonData = json.getJSONObject("data");
                final String orderInfo = jsonData.getString("order_info");
                final int sandbox = jsonData.getInt("sandbox");
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // sandbox 0 selects the live environment and any other value the sandbox.
                        // The setting is global and applied just before PayTask is built.
                        if(sandbox == 0){
                            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
                        } else {
                            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                        }
                        PayTask alipay = new PayTask(FNContext.getInstance().getGameActivity());
                        Log.d(TAG, "支付参数:" + orderInfo);
                        Map<String, String> result = alipay.payV2(orderInfo,true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                };

                // payV2 blocks, so it runs on its own thread
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            } else {
                isSuccess = false;
                if(ret == -100){
                    FNPayBanActivity.ShowPayBanActivity();
                }
            }
        } catch (JSONException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        // On ret 0 this reports success as soon as the pay thread is started, before the payment
        // itself finishes.
        FNOrderMgr.OrderStatus(isSuccess);
    }

    /**
     * Joins the map into an application/x-www-form-urlencoded body. Null keys and null values are
     * skipped, and both sides are UTF-8 URL-encoded, so {"title":"a b"} becomes "title=a+b". Pair
     * order follows the map's iteration order, and any encoding error is rethrown unchecked.
     */
    private byte[] encodePostParam(Map<String, String> params) {
        try {
            StringBuilder postParams = new StringBuilder();
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (key == null) {
                    continue;
                }

                String value = params.get(key);
                if (value == null) {
                    continue;
                }

                if (postParams.length() > 0) {
                    postParams.append("&");
                }

                postParams.append(URLEncoder.encode(key, "UTF-8"));
                postParams.append("=");
                postParams.append(URLEncoder.encode(value, "UTF-8"));
            }//while

            String encodedString = postParams.toString();
            Log.d(TAG, "alipay order params: " + encodedString);
            return (encodedString).getBytes("UTF-8");
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
