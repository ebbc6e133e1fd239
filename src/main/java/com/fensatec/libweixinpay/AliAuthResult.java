/*
 * Pulls resultStatus, result and memo out of Alipay's raw auth map, and takes the result_code
 * value from inside result. A null map, or an empty result, leaves the missing fields null.
 */
package com.fensatec.libweixinpay;

import android.text.TextUtils;

import java.util.Map;

/**
 * Alipay's auth result map; result_code is read from the "&"-separated result string, its
 * surrounding quotes removed when removeBrackets is set.
 */
public class AliAuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;

    public AliAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (TextUtils.isEmpty(result)) {
            return;
        }
        // Splits on "&" and keeps the last result_code= entry; "success=true&result_code=\"200\""
        // gives "200" with removeBrackets set and "\"200\"" without it.
        for (String value : result.split("&")) {
            if (value.startsWith("result_code=")) {
                resultCode = value.substring("result_code=".length());
                // The quotes are stripped only when the value both starts and ends with one.
                if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"")) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "authCode={" + resultCode + "}; resultStatus={" + resultStatus + "}; memo={" + memo + "}; result={" + result + "}";
    }
}
