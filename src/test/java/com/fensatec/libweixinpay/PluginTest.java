package com.fensatec.libweixinpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import backend.GameBackend;

import com.alipay.sdk.app.PayTask;
import com.fensatec.FNContext;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNNotiBroadcast;
import com.fensatec.pay.FNOrderInfo;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game as it uses the plug-in: an Activity that inits FNContext with itself, a provider, an
 * order; the stand-in backend behind FN_CGI_PREFIX; what the game is told, in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    static GameBackend backend;
    final List<String> told = new CopyOnWriteArrayList<String>();
    Application app;
    Activity game;
    FNPayProvider provider;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        FNContext.getInstance().init(game);
        backend = GameBackend.start(URI.create(FNUtils.getApplicationMetaData("FN_CGI_PREFIX")).getPort());
        FNContext.isLoginCbHolded = false;
        FNMissions.isAccountRequestFinished = true;
        FNUserinfo user = FNUserinfo.getInstance();
        user.FnUid = null;
        user.Token = null;
        user.IsBindWx = false;
        user.IsBindTel = false;
        PayTask.setPaid(false);
        FNAccountSettingActivity.instance = null;
        FNNotiBroadcast.setListener((event, data) -> told.add(event + " " + data));
        provider = new FNPayProvider(FNContext.getInstance());
        FNOrderInfo order = FNOrderResult.getInstance().info;
        order.MoldelId = "gem_60";
        order.Amount = 600;
        order.Title = "60钻石";
        order.Pid = "gem_60";
    }

    /** Runs the main looper until done holds (the backend answers on a worker thread). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void settleTold(int n) throws InterruptedException {
        settle(() -> told.size() >= n);
    }

    /** Opens the screen that was started last, as Android would. */
    <T extends Activity> T next() throws Exception {
        settle(() -> true);
        return open(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends View> T view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    static void click(Activity a, String id) {
        view(a, id).performClick();
    }

    String text(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    String pref(String key) {
        return FNUtils.getPreferences(app, key, null);
    }

    /** The login chooser opened by the game, with the privacy box ticked. */
    FNLoginActivity chooser() throws Exception {
        provider.doLogin(0);
        FNLoginActivity chooser = next();
        if (!((CheckBox) view(chooser, "checkBox")).isChecked()) {
            click(chooser, "checkBox");
        }
        return chooser;
    }

    /** A guest, logged in by the game's doLogin(1); guests are not real-name verified. */
    void guestLogin() throws Exception {
        provider.doLogin(1);
        settle(() -> FNMissions.isAccountRequestFinished);
    }

    /** A real-name verified player, logged in with WeChat by the game's doLogin(2). */
    void loginWithWechat(String wechatUser) throws Exception {
        provider.doLogin(2);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = wechatUser;
        wechatAnswers(resp, "WXEntryActivity");
        settleTold(1);
        told.clear();
    }

    /** WeChat's answer, sent as the WeChat app sends it, to the given wxapi entry activity. */
    void wechatAnswers(BaseResp resp, String entry) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi." + entry;
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // the token WeChat adds to its answers
        open(shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token"));
        settle(() -> FNMissions.isAccountRequestFinished);
    }
}
