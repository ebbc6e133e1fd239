/*
 * Keeps resultStatus and memo from Alipay's raw payment map; with a null map both stay null.
 */
package com.fensatec.libweixinpay;

import java.util.Map;

/**
 * Alipay's payment result map (resultStatus, result, memo).
 */
public class AliPayResult {
    private String resultStatus;
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // A key missing from the map also leaves its field null.
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
