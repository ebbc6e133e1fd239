/*
 * Runs the SDK's backend requests one after another on a single worker thread. Each request is a
 * SendHttpRequestMission: run gathers its own parameters, adds the base ones, POSTs to
 * FN_CGI_PREFIX plus its path with retries, and gives onResult either the body or ret -1 JSON
 * text. The login, SMS code and WeChat bind missions subclass it. The login mission parses the
 * answer, stores the account, and posts the result to the UI thread, where the handler and
 * registered providers hear of it. Base parameters read FNContext's application context, so
 * FNContext.init must come first.
 */
package com.fensatec.missions;

import android.content.Context;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.FNLifecycleBroadcast;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend requests. Missions run one at a time on a worker thread, off the UI thread.
 */
public class FNMissions {
    private static final String Tag = FNMissions.class.getSimpleName();
    private static final String DEVICE_ID = "fn_device_id";
    /**
     * The login_type for a phone login; it is the only type whose answer has a refresh token to
     * cache.
     */
    private static final int TEL_LOGIN = 4;
    /**
     * False while a login request is in flight.
     */
    public static volatile boolean isAccountRequestFinished = true;
    /**
     * A single thread, so missions never overlap and run in the order they were added; a slow one
     * delays everything queued behind it.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Connect and read timeouts in seconds per attempt, as the plug-in's order requests use them;
     * attempts past the end use 5 s.
     */
    private static final int[] ConnectionTimeoutConfigs = new int[]{2, 5, 9};

    public static void addToQueue(Runnable mission) {
        queue.execute(mission);
    }

    /**
     * POSTs FN_CGI_PREFIX + path, form-encoded, with the parameters onPrepareParam adds and the
     * base parameters, trying at most maxRetryTimes times while the answer is not a 200. When
     * every attempt fails, onResult gets false and a ret -1 answer.
     */
    public static class SendHttpRequestMission implements Runnable {
        private final String path;
        private final int maxRetryTimes;

        /**
         * A maxRetryTimes of 0 or less makes no attempt at all, so onResult gets false straight
         * away.
         */
        public SendHttpRequestMission(String path, int maxRetryTimes) {
            this.path = path;
            this.maxRetryTimes = maxRetryTimes;
        }

        /**
         * Hook for subclasses; it runs before the base parameters are added.
         */
        public void onPrepareParam(Map<String, String> paramMap) {
        }

        protected void onResult(boolean ok, String body) {
            Log.d(Tag, path + " -> " + ok + ", " + body);
        }

        @Override
        public void run() {
            Map<String, String> para = new HashMap<String, String>();
            onPrepareParam(para);
            // Because putAll comes after onPrepareParam, the base parameters win on clashing keys;
            // a "uid" set by a subclass is replaced.
            para.putAll(createBaseParaMap());
            String body = post(FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + path, para, maxRetryTimes);
            // A null body means every attempt failed, so onResult gets false with the ret -1 JSON
            // text; a 200 whose body is not JSON still arrives with ok true.
            onResult(body != null, body != null ? body : parse(false, null).toString());
        }
    }

    /**
     * Makes up to maxRetryTimes attempts and returns the first 200 body, its lines joined with no
     * line breaks. Any other status, or an exception, moves on to the next attempt, and null means
     * none succeeded.
     */
    private static String post(String url, Map<String, String> para, int maxRetryTimes) {
        for (int i = 0; i < maxRetryTimes; i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Attempt i uses ConnectionTimeoutConfigs[i] seconds: 2000 ms, then 5000, then
                // 9000, and 5000 from the fourth attempt on; this applies to both the connect and
                // the read timeout.
                int timeout = 1000 * (i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] : 5);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : para.entrySet()) {
                    // Entries with null values are left out, so a null uid or token is not sent at
                    // all; keys and values are URL-encoded as UTF-8 and joined with "&".
                    if (e.getValue() != null) {
                        sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                                .append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                }
                OutputStream out = conn.getOutputStream();
                out.write(sb.toString().getBytes("UTF-8"));
                out.flush();
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        body.append(line);
                    }
                    return body.toString();
                }
                Log.d(Tag, "http request status code: " + code);
                conn.disconnect();
            } catch (Exception ex) {
                Log.d(Tag, url + ": " + ex, ex);
            }
        }
        return null;
    }

    /**
     * game_appid, the account's uid and token once logged in, and this device's id.
     */
    public static Map<String, String> createBaseParaMap() {
        // Values may be null here; post drops those entries.
        Map<String, String> para = new HashMap<String, String>();
        para.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
        FNUserinfo user = FNUserinfo.getInstance();
        para.put("uid", user.FnUid);
        para.put("token", user.Token);
        para.put("device_id", deviceId());
        return para;
    }

    /**
     * Synchronized so two threads asking at once cannot each create and store a different id; the
     * first random UUID is saved and reused by every later request.
     */
    private static synchronized String deviceId() {
        Context ctx = FNContext.getInstance().getApplicationContext();
        String id = FNUtils.getPreferences(ctx, DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            FNUtils.write2SharedPreferences(ctx, DEVICE_ID, id);
        }
        return id;
    }

    /**
     * The answer as JSON; a failed request or an unreadable answer becomes ret -1.
     */
    private static JSONObject parse(boolean ok, String body) {
        // With ok true the body is parsed, and bad JSON is logged and falls through to the failure
        // object; with ok false parsing is skipped. For example, parse(true, "oops") gives
        // {"ret":-1,"msg":"request failed"}.
        try {
            if (ok) {
                return new JSONObject(body);
            }
        } catch (JSONException e) {
            Log.d(Tag, "bad answer: " + body, e);
        }
        JSONObject failed = new JSONObject();
        try {
            failed.put("ret", -1).put("msg", "request failed");
        } catch (JSONException ignored) {
        }
        return failed;
    }

    /**
     * Logs in with login_type; on success fills FNUserinfo and, for a phone login, caches the
     * refresh token and its expiry. The handler runs on the UI thread.
     */
    public static void addLoginMission(final int type, final Map<String, String> params, final FNLoginHandler handler) {
        // Set before queueing, on the caller's thread, so a check right after this call already
        // sees a login in progress.
        isAccountRequestFinished = false;
        addToQueue(new SendHttpRequestMission("/app/login", 3) {
            @Override
            public void onPrepareParam(Map<String, String> paramMap) {
                paramMap.putAll(params);
                // login_type is put after the caller's params, so it replaces any login_type among
                // them.
                paramMap.put("login_type", type + "");
            }

            @Override
            protected void onResult(boolean ok, String body) {
                super.onResult(ok, body);
                JSONObject json = parse(ok, body);
                // A missing ret counts as -1, and a ret of 0 whose data lacks uid or token becomes
                // -1 with the JSON error as msg.
                int ret = json.optInt("ret", -1);
                String msg = json.optString("msg");
                if (ret == 0) {
                    try {
                        saveAccount(type, json.getJSONObject("data"));
                    } catch (JSONException e) {
                        ret = -1;
                        msg = e.getMessage();
                    }
                }
                final int finalRet = ret;
                final String finalMsg = msg;
                // The handler and providers run on the main looper through FNContext's handler,
                // and the flag is reset first so they already see the request as finished.
                FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        isAccountRequestFinished = true;
                        handler.onLoginResult(finalRet, finalMsg);
                        FNLifecycleBroadcast.getInstance().onAccountRequestFinished();
                    }
                });
            }
        });
    }

    private static void saveAccount(int type, JSONObject data) throws JSONException {
        FNUserinfo user = FNUserinfo.getInstance();
        user.FnUid = data.getString("uid");
        user.Token = data.getString("token");
        user.IsBindWx = data.optBoolean("is_bind_wx");
        user.IsBindTel = data.optBoolean("is_bind_tel");
        // need_real_name sets the hold flag that FNLoginHandlerImpl checks, and a login without it
        // clears any earlier hold, since optBoolean gives false when the key is absent.
        FNContext.isLoginCbHolded = data.optBoolean("need_real_name");
        // Only phone logins cache the refresh token and its expiry; if refresh_token or
        // refresh_expired is missing, getString or getLong throws and the login becomes ret -1.
        if (type == TEL_LOGIN) {
            Context ctx = FNContext.getInstance().getApplicationContext();
            FNUtils.write2SharedPreferences(ctx, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN, data.getString("refresh_token"));
            FNUtils.write2SharedPreferences(ctx, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED, data.getLong("refresh_expired") + "");
        }
    }

    /**
     * Asks the backend to send an SMS code to json's tel.
     */
    public static void getVerifyCodeMission(final JSONObject json, final FNLoginHandler handler) {
        addToQueue(new SendHttpRequestMission("/app/sms_code", 3) {
            @Override
            public void onPrepareParam(Map<String, String> paramMap) {
                paramMap.put("tel", json.optString("tel"));
            }

            @Override
            protected void onResult(boolean ok, String body) {
                super.onResult(ok, body);
                JSONObject answer = parse(ok, body);
                // Unlike the login mission, this calls handler on the worker thread, with the
                // answer's ret and msg, or -1 when the request failed.
                handler.onLoginResult(answer.optInt("ret", -1), answer.optString("msg"));
            }
        });
    }

    /**
     * Binds the WeChat account behind authCode to the logged-in account.
     */
    public static void addBindWXMission(final String authCode, final String roleId, final FNResponseHandler handler) {
        addToQueue(new SendHttpRequestMission("/app/bind_wx", 3) {
            @Override
            public void onPrepareParam(Map<String, String> paramMap) {
                paramMap.put("auth_code", authCode);
                paramMap.put("role_id", roleId);
            }

            @Override
            protected void onResult(boolean ok, String body) {
                super.onResult(ok, body);
                // handler gets ok and either the raw body or the ret -1 JSON text, on the worker
                // thread; the body's own ret is not checked here.
                handler.onResponse(ok, body);
            }
        });
    }
}
