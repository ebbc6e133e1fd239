/*
 * Hosts the SDK as a game would. onCreate binds FNContext to this activity, sets the one
 * notification listener, creates the provider and fills the shared current order. It then builds a
 * column of buttons that call the provider and starts a login. The listener records every event in
 * told and, on login_success, fills the role and reports it through the provider. The provider is
 * assigned just after the listener is set and before the login that can produce events starts.
 */
package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fensatec.FNContext;
import com.fensatec.libweixinpay.FNPayProvider;
import com.fensatec.notifier.FNNotiBroadcast;
import com.fensatec.pay.FNOrderInfo;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game: it does the game's part and no more. It starts the SDK with itself, reports
 * the player's role and order, and hands the player's actions to the plug-in's provider.
 */
public class GameActivity extends Activity {
    FNPayProvider provider;
    /** What the game has been told, in order. */
    final List<String> told = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FNContext.getInstance().init(this);
        FNNotiBroadcast.setListener(new FNNotiBroadcast.Listener() {
            @Override
            public void onNotify(String event, String data) {
                told.add(event + " " + data);
                if (event.equals("login_success")) {
                    FNRoleinfo role = FNUserinfo.getRoleinfo();
                    role.Uid = data;
                    role.ZoneId = 1;
                    role.RoleId = 10001;
                    role.Level = 12;
                    role.Name = "勇者";
                    provider.onPlayerLogin("fn", data, role.Level, role.ZoneId, role.RoleId, false);
                }
            }
        });
        provider = new FNPayProvider(FNContext.getInstance());

        // Writes into the shared FNOrderResult order object itself, not a copy; an Amount of 600
        // fen is 6 yuan.
        FNOrderInfo order = FNOrderResult.getInstance().info;
        order.MoldelId = "gem_60";
        order.Amount = 600;
        order.Params = "server=1";
        order.Title = "60钻石";
        order.Desc = "60颗钻石";
        order.Pid = "com.example.game.gem_60";

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        addControl(controls, "登录", () -> provider.doLogin(0));
        addControl(controls, "充值", () -> provider.doPay(0));
        addControl(controls, "客服", () -> provider.toCs(1));
        addControl(controls, "论坛", () -> provider.toForum());
        addControl(controls, "账号", () -> provider.onFloatsRoundViewItemClick(3));
        // stands for the SDK's real-name check ending
        addControl(controls, "实名认证完成", () -> provider.onFcmFinished());
        setContentView(controls);

        provider.doLogin(0);
    }

    /**
     * Each button runs its action on click, and buttons appear top to bottom in the order
     * addControl is called.
     */
    private void addControl(LinearLayout controls, String word, Runnable action) {
        Button b = new Button(this);
        b.setText(word);
        b.setOnClickListener(v -> action.run());
        controls.addView(b);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the provider unchanged, after the framework's own
        // handling.
        provider.onLifecycleActivityResult(requestCode, resultCode, data);
    }
}
