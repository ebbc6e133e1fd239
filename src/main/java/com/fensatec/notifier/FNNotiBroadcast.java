/*
 * Sends every SDK-to-game event through notify to a single listener, as an event name and a data
 * string. Setting a new listener replaces the old one, and events that arrive with no listener set
 * are only logged.
 */
package com.fensatec.notifier;

import android.util.Log;

/**
 * Everything the SDK tells the game reaches the one listener the game sets.
 */
public class FNNotiBroadcast {
    private static final String Tag = FNNotiBroadcast.class.getSimpleName();

    public interface Listener {
        void onNotify(String event, String data);
    }

    private static Listener listener;

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void notify(String event, String data) {
        Log.d(Tag, event + ":" + data);
        if (listener != null) {
            listener.onNotify(event, data);
        }
    }

    public static void onLoginSuccess(String uid) {
        notify("login_success", uid);
    }

    public static void onLoginFail(String code, String msg) {
        // The code and message are joined as "code:msg", for example "-1:request failed".
        notify("login_fail", code + ":" + msg);
    }

    public static void onLoginCancel() {
        notify("login_cancel", "");
    }
}
