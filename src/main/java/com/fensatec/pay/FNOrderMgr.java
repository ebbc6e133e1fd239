/*
 * Turns order and payment outcomes into game events: order_status with ok or fail, pay_success or
 * pay_fail with a message, and pay_cancel with the current order's Pid.
 */
package com.fensatec.pay;

import com.fensatec.notifier.FNNotiBroadcast;

/**
 * Tells the game what became of the current order.
 */
public class FNOrderMgr {
    public static void OrderStatus(boolean isSuccess) {
        FNNotiBroadcast.notify("order_status", isSuccess ? "ok" : "fail");
    }

    public static void PayResult(boolean isSuccess, String msg) {
        FNNotiBroadcast.notify(isSuccess ? "pay_success" : "pay_fail", msg);
    }

    public static void Cancel() {
        FNNotiBroadcast.notify("pay_cancel", FNOrderResult.getInstance().info.Pid);
    }
}
