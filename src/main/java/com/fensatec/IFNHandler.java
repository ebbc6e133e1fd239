/*
 * Callback for an SDK request: onSuccess with the result, or onFail with a code, a message and a
 * result.
 */
package com.fensatec;

import org.json.JSONObject;

public interface IFNHandler {
    void onSuccess(JSONObject result);

    void onFail(int errorCode, String errorMsg, JSONObject result);
}
