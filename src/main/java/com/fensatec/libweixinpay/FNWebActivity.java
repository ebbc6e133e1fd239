/*
 * Shows the page passed in the "url" extra in a JavaScript-enabled WebView, and keeps link
 * navigation inside that view. The close button simply finishes the screen. The back key walks the
 * page history until the starting URL or no history remains, then re-enables FNLoginActivity
 * buttons and closes. The static instance is set on create and cleared on finish.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.fensatec.util.ResourceUtil;

public class FNWebActivity extends Activity {
    static FNWebActivity instance = null;
    private static String Tag = FNWebActivity.class.getSimpleName();
    private String urlStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FNWebActivity.instance = this;

        Intent intent = getIntent();
        // Kept as the starting page, which onBackPressed compares with the current URL.
        urlStr = intent.getStringExtra("url");

        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_web"));
        WebView webview = (WebView) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_privacy_webview")));

        WebSettings webSettings = webview.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webview.setWebViewClient(new WebViewClient());

        webview.loadUrl(urlStr);

        ImageView close = (ImageView) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_privacy_btn_back")));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
               // Unlike the back key, this close path does not call FNLoginActivity.enableBtn.
               FNWebActivity.this.finish();
            }
        });
    }

    @Override
    public void finish() {
        FNWebActivity.instance = null;
        super.finish();
        // The 0, 0 transition removes the closing animation.
        FNWebActivity.this.overridePendingTransition(
                0, 0);
    }

    @Override
    public void onBackPressed() {
        Log.d(Tag, "onBackPressed");

        WebView webview = (WebView) (findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fn_login_privacy_webview")));
        // Back steps through page history until the current page is the starting URL or no history
        // is left; only then are FNLoginActivity buttons re-enabled and the screen closed.
        if (!webview.getUrl().equals(this.urlStr) && webview.canGoBack()) {
            webview.goBack();
        } else {
            FNLoginActivity.enableBtn();
            super.onBackPressed();
        }

    }
}
