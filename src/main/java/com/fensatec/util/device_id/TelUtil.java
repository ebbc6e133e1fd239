package com.fensatec.util.device_id;

public class TelUtil {
    /**
     * An 11-digit mainland China mobile number: 1, then 3 to 9, then nine digits.
     */
    public static boolean isTel(String tel) {
        return tel != null && tel.matches("1[3-9]\\d{9}");
    }
}
