package com.fensatec.libweixinpay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives WeChat's auth answer: isSuccess, and auth_code when it succeeded.
 */
public interface WXGetAuthCodeHandler {
    void onGetAuthCodeResult(JSONObject jsonObject) throws JSONException;
}
