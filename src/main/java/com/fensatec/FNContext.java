package com.fensatec;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fensatec.conf.GameConf;
import com.fensatec.util.FNUtils;

/**
 * The SDK's process-wide context: the game's activity, the application context and a handler on
 * the main looper. The game calls init with its activity before using any provider.
 */
public class FNContext {
    private static final String Tag = FNContext.class.getSimpleName();
    private static final String PRIVACY_ACCEPTED = "fn_privacy_accepted";
    private static FNContext instance;
    /**
     * Whether the player accepted the privacy terms before; kept in preferences.
     */
    public static boolean isCheckPrivacy = false;
    /**
     * Set while a login success waits for the real-name check; see FNLoginHandlerImpl.
     */
    public static boolean isLoginCbHolded = false;

    private Activity gameActivity;
    private Context applicationContext;
    private Handler uiThreadHandler;

    public static synchronized FNContext getInstance() {
        if (instance == null) {
            instance = new FNContext();
        }
        return instance;
    }

    public void init(Activity activity) {
        Log.d(Tag, "init:" + activity);
        gameActivity = activity;
        applicationContext = activity.getApplicationContext();
        uiThreadHandler = new Handler(Looper.getMainLooper());
        GameConf.load();
        isCheckPrivacy = "1".equals(FNUtils.getPreferences(applicationContext, PRIVACY_ACCEPTED, null));
    }

    /**
     * Remembers that the player accepted the privacy terms (a login started with the box ticked).
     */
    public static void acceptPrivacy() {
        isCheckPrivacy = true;
        FNUtils.write2SharedPreferences(getInstance().applicationContext, PRIVACY_ACCEPTED, "1");
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }
}
