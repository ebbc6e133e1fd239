/*
 * Opens the configured QQ group link with an ACTION_VIEW intent over the game activity, and shows
 * a toast instead when no installed app can handle it.
 */
package com.fensatec;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.fensatec.conf.GameConf;
import com.fensatec.util.ToastUtil;

public class FNQqGroup {
    /**
     * Opens the game's QQ group link (FN_QQ_GROUP_URL) over the game activity.
     */
    public static void joinQqGroup() {
        // Needs FNContext.init to have run, since that sets the game activity and loads GameConf.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GameConf.qqGroupUrl));
        try {
            FNContext.getInstance().getGameActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.toast("未安装手机QQ或安装的版本不支持");
        }
    }
}
