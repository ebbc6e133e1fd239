/*
 * Payment method screen for the current order. onCreate formats the order's Amount as an integer
 * in hundredths, with the last two digits as decimals, and shows it. Its buttons start a WeChat or
 * Alipay order. The close image, onClose and the back key all end with FNOrderMgr.Cancel. A static
 * instance lets close() finish the screen from elsewhere.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.pay.FNOrderMgr;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.util.ResourceUtil;

public class FNPayActivity extends Activity {
    private static String Tag = FNPayActivity.class.getSimpleName();
    static FNPayActivity instance =
            null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_pay"));
        instance = this;
        ImageView close =
                (ImageView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "zhifu_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(Tag, "close clicked");
                // The screen closes first, then the order is cancelled.
                FNPayActivity.this.finish();
                payCanceled();
            }
        });

        //用订单的 Amount 字段设置界面上价格的显示
        TextView txt =
                (TextView) findViewById(ResourceUtil.getResourcesIdByName(this, "id", "zhifu_price"));
        // Any exception, such as missing order info, is only printed, and the price text keeps its
        // layout value.
        try {
            String price =
                    FNOrderResult.getInstance().info.Amount + "";
            Log.d(Tag, price + "," + price.length());
            String priceStr = "";
            String amountInt =
                    "";
            int l =
                    price.length();
            // Traces: "1234" gives 12.34, "1230" gives 12.3, "1200" gives 12, "50" gives 0.5, and
            // "5" gives 0.05.
            if (price.length() > 2) {
                amountInt = price.substring(0, l - 2);
            } else {
                amountInt = "0";
            }
            String amountDecimalTen =
                    "";
            String amountDecimalDigit = "";
            // A one-digit amount has no tens place, so "0" stands in for it; two or more digits
            // take the last two characters.
            if (price.length() ==
                    1) {
                amountDecimalTen = "0";
                amountDecimalDigit = price;
            } else {
                amountDecimalTen = price.substring(l - 2, l - 1);
                amountDecimalDigit = price.substring(l - 1, l);
            }

            priceStr = amountInt;
            // Drops trailing zeros: a zero last digit keeps only a non-zero tenths digit, and a
            // zero pair adds no decimal point at all.
            if ("0".equals(amountDecimalDigit)) {
                if (!"0".equals(amountDecimalTen)) {
                    priceStr += "." + amountDecimalTen;
                }
            } else {
                priceStr =
                        priceStr + "." + amountDecimalTen + amountDecimalDigit;
            }

            txt.setText(priceStr);
            Log.d(Tag, "price:" + priceStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onWeixinPay(View view) {
        Log.d(Tag, "weixin close clicked");
        // Here the plugin is initialised with the game activity before the order starts, while the
        // login code passes the application context.
        WeiXinPlugin.getInstance().init(FNContext.getInstance().getGameActivity());
        WeiXinPlugin.getInstance().order("APP");
    }

    public void onAliPay(View view) {
        Log.d(Tag, "ali close clicked");
        Alipay.getInstance().order();
    }

    @Override
    public void finish() {
        instance =
                null;
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void payCanceled() {
        FNOrderMgr.Cancel();
    }

    public static void close() {
        if (null != instance) {
            instance.finish();
        }
    }

    /**
     * Closes through the static instance, then cancels the order.
     */
    public void onClose(View view) {
        close();
        FNOrderMgr.Cancel();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen, and the order is then cancelled.
        super.onBackPressed();
        Log.d(Tag, "onBackPressed");
        payCanceled();
    }
}
