package com.fensatec.util;

import android.content.Context;

public class ResourceUtil {
    /**
     * Looks a resource up by type and name, so the plug-in needs no R class of its own.
     */
    public static int getResourcesIdByName(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
