/*
 * Connects the generic provider hooks to this package's WeChat login, pay and help screens. Login
 * requests go to FNLogin, either as a dialog or as a direct login by type. Pay requests go to
 * FNPay unless the method is 5, and activity results are forwarded only while QQ login is enabled.
 * A login success held in FNContext.isLoginCbHolded is delivered once onFcmFinished runs. toCs and
 * toForum each build a query string from the current user and role, then open a WeChat mini
 * program through WeiXinPlugin.
 */
package com.fensatec.libweixinpay;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNLifecycleBroadcast;
import com.fensatec.conf.GameConf;
import com.fensatec.missions.FNLoginHandlerImpl;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

public class FNPayProvider extends BaseAnalysisProvider {
    final static String Tag = FNPayProvider.class.getSimpleName();

    public FNPayProvider(FNContext ctx) {
        super(ctx);
    }

    public void onLifecycleApplicationCreate() {
        Log.d(Tag, "onLifecycleApplicationCreate");
    }

    public void doLogin(int provider) {
        Log.d(Tag, "doLogin:" + provider);

        // 0 shows the login dialog, any other type logs in directly
        if (provider == 0) {
            FNLogin.showLoginDailog();
        } else {
            FNLogin.Login(provider, null);
        }
    }

    /**
     * Pay method 5 is ignored here. Any other value starts FNPay.pay(), and payMethod itself is
     * not passed on.
     */
    public void doPay(int payMethod) {
        if (payMethod == 5) {
            return;
        }
        FNPay.pay();
    }

    public void onAccountRequestFinished() {
        FNLoginActivity.checkPrivacy();
    }

    public void onFcmFinished() {
        Log.d(Tag, "onFcmFinished");
        // The flag is cleared before the handler runs, so a later onFcmFinished does not deliver
        // the success twice. Result code 0 with an empty message is what is reported as success.
        if (FNContext.isLoginCbHolded) {
            // deliver the held login success callback
            FNContext.isLoginCbHolded = false;
            FNLoginHandlerImpl impl = new FNLoginHandlerImpl();
            impl.onLoginResult(0, "");
        }
    }

    public void onLifecycleActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (FNLogin.isQQLoginEnabled()) {
            FNLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void toCs(int checkPoint) {
        Log.d(Tag, "toCs()");

        // Both the customer-service mini program id and a logged-in FnUid are required, and
        // without either nothing is launched. toForum checks only its mini program id.
        if (TextUtils.isEmpty(GameConf.CsGhId) || TextUtils.isEmpty(FNUserinfo.getInstance().FnUid)) {
            return;
        }

        // The builder gets no scheme or path, so toString yields only the encoded query, such as
        // "?game_appid=...&check_point=3". That string is passed as the mini program page path.
        Uri.Builder ub = new Uri.Builder();
        ub.appendQueryParameter("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"))
                .appendQueryParameter("game_openid", FNUserinfo.getInstance().FnUid)
                .appendQueryParameter("zone_id", FNUserinfo.getRoleinfo().ZoneId + "")
                .appendQueryParameter("role_id", FNUserinfo.getRoleinfo().getRoleId())
                .appendQueryParameter("level", FNUserinfo.getRoleinfo().Level + "")
                .appendQueryParameter("check_point", checkPoint + "")
                .appendQueryParameter("name",FNUserinfo.getRoleinfo().Name)
                .build();
        Log.d(Tag, ub.toString());
        WeiXinPlugin.LaunchMiniProgram(GameConf.CsGhId, ub.toString());
    }

    public void toForum() {
        Log.d(Tag, "toForum()");

        if(TextUtils.isEmpty(GameConf.ForumGhId))
            return;

        // Falls back to FN_APP_ID when the FN_FORUM_APP_ID meta-data is empty or absent.
        String gameAppid = FNUtils.getApplicationMetaData("FN_FORUM_APP_ID");
        if(TextUtils.isEmpty(gameAppid)){
            gameAppid = FNUtils.getApplicationMetaData("FN_APP_ID");
        }

        Uri.Builder ub = new Uri.Builder();
        // Carries the same user and role fields as toCs, but with from=game in place of
        // check_point.
        ub.appendQueryParameter("game_appid", gameAppid)
                .appendQueryParameter("game_openid", FNUserinfo.getInstance().FnUid)
                .appendQueryParameter("zone_id", FNUserinfo.getRoleinfo().ZoneId + "")
                .appendQueryParameter("role_id", FNUserinfo.getRoleinfo().getRoleId())
                .appendQueryParameter("level", FNUserinfo.getRoleinfo().Level + "")
                .appendQueryParameter("from", "game")
                .appendQueryParameter("name",FNUserinfo.getRoleinfo().Name)
                .build();
        Log.d(Tag, ub.toString());
        WeiXinPlugin.LaunchMiniProgram(GameConf.ForumGhId, ub.toString());

    }

    public void onFloatsRoundViewItemClick(int index) {
        Log.d(Tag, "onFloatsRoundViewItemClick:" + index);
        // item 3 opens the account settings
        switch (index) {
            case 3:
                // Only index 3 does anything. If an account settings screen instance is still
                // live, no second one is started.
                if (FNAccountSettingActivity.instance != null) {
                    break;
                }

                final Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNAccountSettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                FNContext.getInstance().getGameActivity().startActivity(intent);
                break;
        }

    }

    public void onPlayerLogin(String loginType, String openid, int level, int zoneId, int roleId, boolean isGs) {
        Log.d(Tag, "onPlayerLogin");
        // Logins reported before the account request has finished are dropped here and do not
        // trigger the game-info fetch.
        if (!FNMissions.isAccountRequestFinished) {
            return;
        }

        FNLifecycleBroadcast.getInstance().onFetchInsertionGameInfo(3);
    }


}
