package com.fensatec.user;

/**
 * The player's role, filled by the game.
 */
public class FNRoleinfo {
    public int ZoneId;
    public int RoleId;
    public String Uid;
    public int Level;
    public String Name;

    public String getRoleId() {
        return RoleId + "";
    }
}
