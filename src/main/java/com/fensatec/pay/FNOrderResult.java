package com.fensatec.pay;

/**
 * The current order and the ids the backend gave it.
 */
public class FNOrderResult {
    private static final FNOrderResult instance = new FNOrderResult();
    public FNOrderInfo info = new FNOrderInfo();
    public String orderid;
    public String payId;

    public static FNOrderResult getInstance() {
        return instance;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }
}
