/*
 * Gives the plug-in the application's manifest meta-data, its package name and one private
 * preferences file named by PREFERENCES, where the LOCAL_CACHE keys hold the cached phone login.
 * The meta-data and package lookups take their Context from the FNContext singleton. The
 * preference helpers use the Context the caller passes in.
 */
package com.fensatec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fensatec.FNContext;

public class FNUtils {
    private static final String Tag = FNUtils.class.getSimpleName();
    private static final String PREFERENCES = "fn_sdk";
    public static final String LOCAL_CACHE_LOGIN_TEL = "fn_login_tel";
    public static final String LOCAL_CACHE_LOGIN_TEL_TOKEN = "fn_login_tel_token";
    /**
     * The refresh token's expiry, in seconds since the epoch.
     */
    public static final String LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED = "fn_login_tel_token_expired";

    /**
     * A value of the application's meta-data as a string, or null when it is not set.
     */
    public static String getApplicationMetaData(String name) {
        Context ctx = FNContext.getInstance().getApplicationContext();
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Apps with no meta-data block have a null bundle, so a missing bundle and a missing
            // key both give null.
            Object value = info.metaData == null ? null : info.metaData.get(name);
            // Values that are not strings, such as numbers, come back through toString.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(Tag, "no meta-data " + name, e);
            return null;
        }
    }

    public static String getPackageName() {
        return FNContext.getInstance().getApplicationContext().getPackageName();
    }

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getPreferences(Context ctx, String key, String defValue) {
        return preferences(ctx).getString(key, defValue);
    }

    public static void write2SharedPreferences(Context ctx, String key, String value) {
        // apply writes to disk in the background, but getPreferences sees the new value at once
        // because the in-memory copy is updated first.
        preferences(ctx).edit().putString(key, value).apply();
    }

    public static void deleteSharedPreferences(Context ctx, String key) {
        preferences(ctx).edit().remove(key).apply();
    }
}
