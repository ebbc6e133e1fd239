package com.fensatec.conf;

import com.fensatec.util.FNUtils;

/**
 * The game's settings from the application meta-data, loaded by FNContext.init.
 */
public class GameConf {
    public static String qqGroupUrl;
    public static String CsGhId;
    public static String ForumGhId;

    public static void load() {
        qqGroupUrl = FNUtils.getApplicationMetaData("FN_QQ_GROUP_URL");
        CsGhId = FNUtils.getApplicationMetaData("FN_CS_GH_ID");
        ForumGhId = FNUtils.getApplicationMetaData("FN_FORUM_GH_ID");
    }
}
