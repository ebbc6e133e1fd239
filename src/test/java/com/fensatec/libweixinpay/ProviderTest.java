/*
 * Checks provider features outside login and pay: the floating menu's account settings binding
 * WeChat and a phone number, and customer-service and forum links built from the player's ids. It
 * also checks that player login reaches analysis providers only after the account request, and
 * that the privacy box is ticked when that request ends. Results are read from backend requests,
 * toasts, the FNUserinfo flags and the provider's log under the tag FNPayProvider.
 */
package com.fensatec.libweixinpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNLifecycleBroadcast;
import com.fensatec.conf.GameConf;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ProviderTest extends PluginTest {

    @Test
    public void accountMenuBindsWechat() throws Exception {
        guestLogin();
        // The role Uid is what the bind request carries as role_id.
        FNUserinfo.getRoleinfo().Uid = "role-7";
        // Menu item 3 opens the account settings screen.
        provider.onFloatsRoundViewItemClick(3);
        FNAccountSettingActivity menu = next();
        menu.onWXBind(null);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-binder";
        wechatAnswers(resp, "WXEntryActivity");
        settle(menu::isFinishing);
        assertEquals("wx-binder", backend.lastRequest("/app/bind_wx").get("auth_code"));
        assertEquals("role-7", backend.lastRequest("/app/bind_wx").get("role_id"));
        assertTrue(FNUserinfo.getInstance().IsBindWx);
        assertEquals("绑定微信成功", ShadowToast.getTextOfLatestToast());

        // Once IsBindWx is set, a second bind only toasts that WeChat is already bound.
        provider.onFloatsRoundViewItemClick(3);
        FNAccountSettingActivity again = next();
        again.onWXBind(null);
        settle(() -> false);
        assertEquals("已绑定微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountMenuBindsPhoneWithCode() throws Exception {
        guestLogin();
        provider.onFloatsRoundViewItemClick(3);
        FNAccountSettingActivity menu = next();
        menu.onTelBind(null);
        FNBindTelLoginActivity bind = next();
        ((EditText) view(bind, "fn_bind_tel_phone")).setText("13700001111");
        bind.OnGetCodeBtnClick(null);
        settle(() -> backend.sentCode("13700001111") != null);
        ((EditText) view(bind, "fn_bind_tel_verification_code")).setText(backend.sentCode("13700001111"));
        // The first bind uses up the five queued failures, toasts a failure and enables submit
        // again; the second bind succeeds.
        backend.failNext(5);
        bind.OnBindBtnClick(null);
        settle(() -> view(bind, "fn_bind_tel_submit").isClickable());
        assertEquals("绑定手机号失败", ShadowToast.getTextOfLatestToast());
        bind.OnBindBtnClick(null);
        settle(bind::isFinishing);
        assertTrue(FNUserinfo.getInstance().IsBindTel);
        assertEquals("成功绑定手机号", ShadowToast.getTextOfLatestToast());

        // Once IsBindTel is set, the same menu only toasts that the phone is already bound.
        menu.onTelBind(null);
        settle(() -> false);
        assertEquals("已绑定手机号", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The mini-program query is checked through the log, by looking for any line under the
     * provider's tag that contains part.
     */
    private boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FNPayProvider")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void customerServiceAndForumAskForMiniProgramWithPlayersQuery() throws Exception {
        // Before any login, no query with game_openid is logged.
        provider.toCs(2);
        assertFalse(logged("game_openid"));
        guestLogin();
        FNUserinfo.getRoleinfo().RoleId = 42;
        provider.toCs(2);
        // The query joins FnUid, zone, role id, level and the check point passed to toCs; a zone
        // or level that is not set appears as 0.
        assertTrue(logged("game_openid=" + FNUserinfo.getInstance().FnUid + "&zone_id=0&role_id=42&level=0&check_point=2"));
        provider.toForum();
        assertTrue(logged("role_id=42&level=0&from=game"));

        ShadowLog.clear();
        // An empty CsGhId stops toCs from logging the query.
        GameConf.CsGhId = "";
        provider.toCs(2);
        assertFalse(logged("game_openid"));
    }

    @Test
    public void playerLoginReachesProvidersOnlyAfterAccountRequest() throws Exception {
        List<Integer> fetched = new ArrayList<Integer>();
        // Constructing this analysis provider is enough for it to receive the
        // onFetchInsertionGameInfo calls below.
        new BaseAnalysisProvider(FNContext.getInstance()) {
            @Override
            public void onFetchInsertionGameInfo(int type) {
                fetched.add(type);
            }
        };
        FNMissions.isAccountRequestFinished = false;
        // While the account request is unfinished, onPlayerLogin passes nothing on; once it has
        // finished, providers are asked to fetch with type 3.
        provider.onPlayerLogin("fn", "uid", 1, 1, 1, false);
        assertTrue(fetched.isEmpty());
        FNMissions.isAccountRequestFinished = true;
        provider.onPlayerLogin("fn", "uid", 1, 1, 1, false);
        assertEquals("[3]", fetched.toString());
    }

    @Test
    public void finishedAccountRequestTicksPrivacyAcceptedBefore() throws Exception {
        provider.doLogin(0);
        FNLoginActivity chooser = next();
        CheckBox box = view(chooser, "checkBox");
        // A finished account request ticks the box only when FNContext.isCheckPrivacy is already
        // true.
        FNLifecycleBroadcast.getInstance().onAccountRequestFinished();
        assertFalse(box.isChecked());
        FNContext.isCheckPrivacy = true;
        FNLifecycleBroadcast.getInstance().onAccountRequestFinished();
        assertTrue(box.isChecked());
    }
}
