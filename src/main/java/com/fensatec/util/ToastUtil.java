/*
 * Posts each toast to the UI-thread handler that FNContext holds, because Toast must be made on a
 * looper thread. The message is captured as a final variable.
 */
package com.fensatec.util;

import android.widget.Toast;

import com.fensatec.FNContext;

public class ToastUtil {
    /**
     * Shows a short toast; callable from any thread.
     */
    public static void toast(final String msg) {
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FNContext.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
