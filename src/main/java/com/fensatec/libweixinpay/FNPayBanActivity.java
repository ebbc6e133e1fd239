/*
 * Shows a dialog screen over the game activity through the static ShowPayBanActivity. Tapping its
 * close image finishes it, and finish clears the static instance and closes the screen with no
 * transition.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fensatec.FNContext;
import com.fensatec.util.ResourceUtil;

public class FNPayBanActivity extends Activity {

    static FNPayBanActivity instance = null;

    public static void ShowPayBanActivity() {
        Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNPayBanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        FNContext.getInstance().getGameActivity().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_dialog"));
        instance = this;

        // The close image is the only shown way out besides the back key.
        ImageView close = (ImageView)findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fcm_con_img_fill_again"));
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0){
                FNPayBanActivity.this.finish();
            }
        });
    }

    @Override
    public void finish() {
        // Cleared before super.finish, so instance is non-null only while the dialog is open.
        instance = null;
        super.finish();
        overridePendingTransition(0,0);
    }
}
