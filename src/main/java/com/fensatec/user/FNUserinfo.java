/*
 * Holds the logged-in account's id, token and binding flags in one shared instance, with one
 * shared role record reached through getRoleinfo.
 */
package com.fensatec.user;

/**
 * The logged-in account, filled by the login mission.
 */
public class FNUserinfo {
    private static final FNUserinfo instance = new FNUserinfo();
    private static final FNRoleinfo roleinfo = new FNRoleinfo();
    public String FnUid;
    public String Token;
    public boolean IsBindWx;
    public boolean IsBindTel;

    public static FNUserinfo getInstance() {
        return instance;
    }

    public static FNRoleinfo getRoleinfo() {
        return roleinfo;
    }
}
