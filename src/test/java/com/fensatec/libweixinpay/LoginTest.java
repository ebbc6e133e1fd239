/*
 * Drives the plug-in's login flows as a game would: it opens the chooser through the provider,
 * clicks its buttons and feeds WeChat and QQ answers back. It then checks what reached the
 * backend, what the game was told, which toasts were shown and what was cached for phone login.
 * Each test starts from the state that PluginTest.startGame resets. settle or settleTold pump the
 * main looper because backend answers arrive on a worker thread. Entries in told read as "event
 * data", so a successful login shows as login_success followed by the FnUid the login stored.
 */
package com.fensatec.libweixinpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatec.FNContext;
import com.fensatec.conf.GameConf;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends PluginTest {

    @Test
    public void chooserShowsConfiguredButtonsAndWaitsForPrivacy() throws Exception {
        // doLogin(0) opens the chooser without ticking the privacy box, unlike chooser(), so the
        // guest click below has to be refused.
        provider.doLogin(0);
        FNLoginActivity chooser = next();
        // With the test manifest's meta-data, every login button and the group link are visible.
        for (String button : new String[]{"wechat", "qq", "tel", "guest", "fn_add_group"}) {
            assertEquals(button, View.VISIBLE, view(chooser, button).getVisibility());
        }
        click(chooser, "guest");
        // settle(() -> false) runs all 300 rounds, so any toast that was posted is shown before it
        // is read.
        settle(() -> false);
        assertEquals(text("fn_privacy_msg"), ShadowToast.getTextOfLatestToast());
        // Without the privacy tick no login completes, so FnUid stays null as startGame left it.
        assertNull(FNUserinfo.getInstance().FnUid);

        click(chooser, "fn_add_group");
        // The group link opens no plug-in screen; it hands the URL to whatever handles a VIEW
        // intent.
        Intent group = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals(GameConf.qqGroupUrl, group.getDataString());
    }

    @Test
    public void loginMethodsComeFromTheSetting() throws Exception {
        // getApplicationMetaData reads the bundle afresh on each call, so a change made here is
        // seen by the next chooser.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("FN_LOGIN_METHOD", "QQ|GUEST|wx");
        // A null group URL makes the link INVISIBLE, so it keeps its space, while a login method
        // that is not listed is GONE.
        GameConf.qqGroupUrl = null;
        // The setting is split on '|': QQ and GUEST turn their buttons on, wx leaves wechat
        // hidden, and tel is hidden because it is not listed.
        FNLoginActivity chooser = chooser();
        assertEquals(View.GONE, view(chooser, "wechat").getVisibility());
        assertEquals(View.VISIBLE, view(chooser, "qq").getVisibility());
        assertEquals(View.GONE, view(chooser, "tel").getVisibility());
        assertEquals(View.VISIBLE, view(chooser, "guest").getVisibility());
        assertEquals(View.INVISIBLE, view(chooser, "fn_add_group").getVisibility());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("FN_LOGIN_METHOD", "");
        // buildLoginMethods re-reads the setting on a chooser that is already open; an empty value
        // falls back to wechat and tel, with qq hidden.
        chooser.buildLoginMethods();
        assertEquals(View.VISIBLE, view(chooser, "wechat").getVisibility());
        assertEquals(View.GONE, view(chooser, "qq").getVisibility());
        assertEquals(View.VISIBLE, view(chooser, "tel").getVisibility());
    }

    @Test
    public void privacyPageBackWalksHistoryThenCloses() throws Exception {
        FNLoginActivity chooser = chooser();
        chooser.onPrivacyClick(null);
        FNWebActivity page = next();
        WebView web = view(page, "fn_login_privacy_webview");
        assertEquals(FNUtils.getApplicationMetaData("FN_PRIVACY_URL"), web.getUrl());
        // Robolectric's WebView keeps no history of its own, so two entries are pushed to give the
        // page something to go back to.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory("file:///android_asset/fn_privacy.html#terms");
        web.loadUrl("file:///android_asset/fn_privacy.html#terms");
        // While there is history, back steps back in the WebView instead of closing the page.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Once the privacy URL is showing again, the next back finishes the page.
        web.loadUrl(FNUtils.getApplicationMetaData("FN_PRIVACY_URL"));
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void guestLoginClosesChooserAndTellsUidOnceRealNameCheckEnds() throws Exception {
        FNLoginActivity chooser = chooser();
        click(chooser, "guest");
        // The chooser finishes once the backend has answered the guest login, so settle stops
        // there.
        settle(chooser::isFinishing);
        assertTrue(chooser.isFinishing());
        // A guest login goes to /app/login with login_type 1.
        assertEquals("1", backend.lastRequest("/app/login").get("login_type"));
        // guests are not real-name verified: the login is held until the check ends, told once
        assertTrue(told.isEmpty());
        // Two calls check that the held login is released a single time, as the exact told list
        // below shows.
        provider.onFcmFinished();
        provider.onFcmFinished();
        assertEquals("[login_success " + FNUserinfo.getInstance().FnUid + "]", told.toString());
        // A finished login also records in FNContext.isCheckPrivacy that privacy was accepted.
        assertTrue(FNContext.isCheckPrivacy);
    }

    @Test
    public void failedGuestRequestIsToldAsFailure() throws Exception {
        // failNext(3) makes the next three backend answers fail; the guest login then tells code
        // -1 with the message "request failed".
        backend.failNext(3);
        // doLogin(1) logs in as a guest at once, with no chooser.
        provider.doLogin(1);
        settleTold(1);
        assertEquals("[login_fail -1:request failed]", told.toString());
    }

    @Test
    public void wechatAuthBecomesTypeTwoLogin() throws Exception {
        click(chooser(), "wechat");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-user-1";
        // The SendAuth code is what the plug-in sends on to the backend as auth_code.
        wechatAnswers(resp, "WXEntryActivity");
        settleTold(1);
        assertEquals("wx-user-1", backend.lastRequest("/app/login").get("auth_code"));
        assertEquals("[login_success " + FNUserinfo.getInstance().FnUid + "]", told.toString());
    }

    @Test
    public void refusedWechatAuthGivesMinus110() throws Exception {
        FNLoginActivity chooser = chooser();
        click(chooser, "wechat");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        wechatAnswers(resp, "WXEntryActivity");
        // A denied auth is told as -110 with any message. The chooser stays open and the wechat
        // button is clickable again, so the player can retry.
        assertTrue(told.get(0).startsWith("login_fail -110:"));
        assertEquals(text("fn_login_failed"), ShadowToast.getTextOfLatestToast());
        assertTrue(view(chooser, "wechat").isClickable());
        assertFalse(chooser.isFinishing());
    }

    /**
     * Builds the KEY_RESPONSE extra that Tencent's login returns: JSON with ret 0 and the given
     * openid, which later reaches the backend as qq_openid.
     */
    private Intent qqAnswer(String openid) {
        return new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0,\"openid\":\"" + openid
                + "\",\"access_token\":\"at\",\"pay_token\":\"pt\",\"expires_in\":7776000,\"pf\":\"pf\","
                + "\"pfkey\":\"k\",\"login_cost\":1,\"query_authority_cost\":2,\"authority_cost\":3,\"expires_time\":4}");
    }

    @Test
    public void qqLoginGoesThroughTheChoosersActivityResult() throws Exception {
        FNLoginActivity chooser = chooser();
        click(chooser, "qq");
        // QQ login starts Tencent's activity for a result from the chooser itself, so the answer
        // is fed back to the chooser through receiveResult.
        Intent qq = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Tencent.ACTION_LOGIN, qq.getAction());
        shadowOf(chooser).receiveResult(qq, Activity.RESULT_OK, qqAnswer("qq-openid-1"));
        settleTold(1);
        assertEquals("qq-openid-1", backend.lastRequest("/app/login").get("qq_openid"));
        // A QQ login carries login_type 3.
        assertEquals("3", backend.lastRequest("/app/login").get("login_type"));
        assertEquals("[login_success " + FNUserinfo.getInstance().FnUid + "]", told.toString());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void qqCancelAndErrorReachTheGame() throws Exception {
        FNLoginActivity chooser = chooser();
        click(chooser, "qq");
        Intent qq = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // A cancel with no data is told as login_cancel with empty data. An OK result that carries
        // KEY_ERROR_CODE and KEY_ERROR_MSG is told as login_fail code:message, for example
        // -6:denied.
        shadowOf(chooser).receiveResult(qq, Activity.RESULT_CANCELED, null);
        shadowOf(chooser).receiveResult(qq, Activity.RESULT_OK, new Intent()
                .putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "denied"));
        assertEquals("[login_cancel , login_fail -6:denied]", told.toString());
    }

    @Test
    public void qqResultsReachLoginThroughTheProvider() throws Exception {
        // A result that reaches the provider's lifecycle hook with Tencent.REQUEST_LOGIN gets the
        // same handling, even with no chooser open.
        provider.onLifecycleActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals("[login_cancel ]", told.toString());
    }

    /** The phone login screen, from the chooser, once the backend sent a code to tel. */
    FNTelLoginActivity codeSentTo(String tel) throws Exception {
        // With no cached token, the tel button opens the code-entry screen.
        click(chooser(), "tel");
        FNTelLoginActivity screen = next();
        ((EditText) view(screen, "fn_login_tel_phone")).setText(tel);
        click(screen, "fn_login_tel_get_code_txt");
        // sentCode stays null until the backend has handled the code request, so this waits for
        // the backend.
        settle(() -> backend.sentCode(tel) != null);
        return screen;
    }

    /** The phone login screen, from the chooser, logged in with the code the backend sent. */
    FNTelLoginActivity telLogin(String tel) throws Exception {
        FNTelLoginActivity screen = codeSentTo(tel);
        ((EditText) view(screen, "fn_login_tel_verification_code")).setText(backend.sentCode(tel));
        click(screen, "tel_login_txt");
        // Waits for the login_success that the code login tells.
        settleTold(1);
        return screen;
    }

    @Test
    public void phoneLoginChecksNumberAndCodeThenCachesNumberAndToken() throws Exception {
        click(chooser(), "tel");
        FNTelLoginActivity screen = next();
        ((EditText) view(screen, "fn_login_tel_phone")).setText("12812345678");
        // In 12812345678 the second digit is 2, outside 3 to 9, so the screen refuses the number
        // with fn_tel_invalid and starts no countdown.
        click(screen, "fn_login_tel_get_code_txt");
        settle(() -> false);
        assertEquals(text("fn_tel_invalid"), ShadowToast.getTextOfLatestToast());
        TextView getCode = view(screen, "fn_login_tel_get_code_txt");
        assertTrue(getCode.isClickable());

        ((EditText) view(screen, "fn_login_tel_phone")).setText("13912345678");
        click(screen, "fn_login_tel_get_code_txt");
        // Once a code is requested, the button counts down from 60 and shows "60s" first; it
        // cannot be clicked while the countdown runs.
        settle(() -> getCode.getText().toString().endsWith("s"));
        assertEquals("60s", getCode.getText().toString());
        assertFalse(getCode.isClickable());

        ((EditText) view(screen, "fn_login_tel_verification_code")).setText("12345");
        // A five-digit code is refused with fn_code_invalid.
        click(screen, "tel_login_txt");
        settle(() -> false);
        assertEquals(text("fn_code_invalid"), ShadowToast.getTextOfLatestToast());

        ((EditText) view(screen, "fn_login_tel_verification_code")).setText(backend.sentCode("13912345678"));
        click(screen, "tel_login_txt");
        settleTold(1);
        assertEquals("[login_success " + FNUserinfo.getInstance().FnUid + "]", told.toString());
        assertTrue(screen.isFinishing());
        // A successful code login caches the number, a refresh token and the token's expiry, and
        // quick login reads them later.
        assertEquals("13912345678", pref(FNUtils.LOCAL_CACHE_LOGIN_TEL));
        long expiry = Long.parseLong(pref(FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED));
        assertTrue(expiry > System.currentTimeMillis() / 1000);
        assertTrue(pref(FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN).length() > 0);
    }

    @Test
    public void wrongCodeIsRefusedByTheBackend() throws Exception {
        FNTelLoginActivity screen = codeSentTo("13912345679");
        // Picks a six-digit code that differs from the one sent, whatever that code was.
        String wrong = backend.sentCode("13912345679").equals("000000") ? "111111" : "000000";
        ((EditText) view(screen, "fn_login_tel_verification_code")).setText(wrong);
        click(screen, "tel_login_txt");
        settle(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(text("fn_login_failed"), ShadowToast.getTextOfLatestToast());
        // After the backend refuses the code, the login button is clickable again and nothing is
        // cached.
        assertTrue(view(screen, "tel_login_txt").isClickable());
        assertNull(pref(FNUtils.LOCAL_CACHE_LOGIN_TEL));
    }

    @Test
    public void quickLoginWithCachedTokenShowsMaskedNumber() throws Exception {
        telLogin("13812345678");
        // Clears the first login's success so that settleTold(1) below waits for the quick login's
        // own.
        told.clear();
        String firstToken = pref(FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN);
        click(chooser(), "tel");
        // With a cached, unexpired token, the tel button opens the quick-login screen instead of
        // code entry.
        FNBindTelLoginDetailActivity quick = next();
        // The cached number is shown with its fourth to seventh digits masked: 13812345678 becomes
        // 138****5678.
        assertEquals("138****5678", ((TextView) view(quick, "fn_bind_tel_login_detail_tel_number")).getText().toString());
        quick.onQuickLogin(null);
        settleTold(1);
        assertEquals("13812345678", backend.lastRequest("/app/login").get("tel"));
        // Quick login sends the cached number and refresh token in place of a code.
        assertEquals(firstToken, backend.lastRequest("/app/login").get("refresh_token"));
        assertEquals("[login_success " + FNUserinfo.getInstance().FnUid + "]", told.toString());
        assertTrue(quick.isFinishing());
    }

    @Test
    public void rejectedTokenAndSwitchAccountDropTheToken() throws Exception {
        telLogin("13812345670");
        // Replaces the token with one the backend does not know, so the quick login is rejected.
        FNUtils.write2SharedPreferences(app, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN, "unknown");
        click(chooser(), "tel");
        FNBindTelLoginDetailActivity quick = next();
        quick.onQuickLogin(null);
        settle(quick::isFinishing);
        // A rejected token is removed from the cache.
        assertNull(pref(FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN));

        FNUtils.write2SharedPreferences(app, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN, "any");
        FNLoginActivity chooser = chooser();
        click(chooser, "tel");
        FNBindTelLoginDetailActivity again = next();
        // Switching account drops the token synchronously, so the next tel click goes to code
        // entry.
        again.onSwitchAccount(null);
        assertNull(pref(FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN));
        click(chooser, "tel");
        assertTrue(next() instanceof FNTelLoginActivity);
    }

    @Test
    public void tokenExpiresBySecond() throws Exception {
        // Expiry is compared in whole seconds since the epoch: now+5 still counts as valid, and
        // now-1 counts as expired.
        long now = System.currentTimeMillis() / 1000;
        FNUtils.write2SharedPreferences(app, FNUtils.LOCAL_CACHE_LOGIN_TEL, "13812345678");
        FNUtils.write2SharedPreferences(app, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN, "t");
        FNUtils.write2SharedPreferences(app, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED, now + 5 + "");
        FNLoginActivity chooser = chooser();
        click(chooser, "tel");
        assertTrue(next() instanceof FNBindTelLoginDetailActivity);
        FNUtils.write2SharedPreferences(app, FNUtils.LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED, now - 1 + "");
        click(chooser, "tel");
        assertTrue(next() instanceof FNTelLoginActivity);
    }
}
