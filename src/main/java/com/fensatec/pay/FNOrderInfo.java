package com.fensatec.pay;

/**
 * An order as the game reports it. Amount is in fen (hundredths of a yuan).
 */
public class FNOrderInfo {
    public String MoldelId;
    public int Amount;
    public String Params;
    public String Title;
    public String Desc;
    public String Pid;
}
