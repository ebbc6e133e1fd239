package com.fensatec.libweixinpay;

import android.content.Intent;

import com.fensatec.FNContext;

public class FNPay {
    /**
     * Opens the pay method chooser over the game activity for the current order.
     */
    public static void pay() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNPayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }
}
