/*
 * Checks the payment side of the plug-in: the pay chooser that doPay opens, the price shown from
 * the order's Amount in fen, WeChat app and H5 payment, Alipay, the guest ban and how order
 * requests retry. Each payment uses the gem_60 order of 600 fen that PluginTest.startGame fills
 * in. Outcomes are read from told: an order request tells order_status, and a payment tells
 * pay_success, pay_fail or pay_cancel.
 */
package com.fensatec.libweixinpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fensatec.pay.FNOrderResult;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PayTest extends PluginTest {

    @Test
    public void payChooserShowsPriceAndCloseOrBackCancels() throws Exception {
        // doPay(5) starts no activity; doPay(0) opens the chooser.
        provider.doPay(5);
        assertNull(shadowOf(app).getNextStartedActivity());
        provider.doPay(0);
        FNPayActivity pay = next();
        // 600 fen shows as 6, with no decimals when they would be zero.
        assertEquals("6", ((TextView) view(pay, "zhifu_price")).getText().toString());
        click(pay, "zhifu_close");
        assertTrue(pay.isFinishing());
        provider.doPay(0);
        FNPayActivity again = next();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // Closing the chooser and pressing back each tell pay_cancel with the order's model id.
        assertEquals("[pay_cancel gem_60, pay_cancel gem_60]", told.toString());
    }

    @Test
    public void priceIsShownInYuanFromFen() throws Exception {
        // The cases trace the fen-to-yuan formatting: trailing zeros are dropped (1990 gives 19.9,
        // 2000 gives 20), while a leading zero is kept (5 gives 0.05).
        int[] fen = {1999, 1990, 2000, 50, 5, 105};
        String[] yuan = {"19.99", "19.9", "20", "0.5", "0.05", "1.05"};
        for (int i = 0; i < fen.length; i++) {
            FNOrderResult.getInstance().info.Amount = fen[i];
            // Each chooser is built directly, with no intent, and reads Amount from the shared
            // FNOrderResult.
            FNPayActivity pay = Robolectric.buildActivity(FNPayActivity.class).setup().get();
            assertEquals(yuan[i], ((TextView) view(pay, "zhifu_price")).getText().toString());
        }
    }

    @Test
    public void wechatAppPayOrdersAndTakesWechatsAnswer() throws Exception {
        loginWithWechat("wx-payer");
        provider.doPay(0);
        FNPayActivity pay = next();
        pay.onWeixinPay(null);
        settleTold(1);
        // The app order goes to /wxpay/v2/app_order with trade_type APP and the price in fen.
        assertEquals("APP", backend.lastRequest("/wxpay/v2/app_order").get("trade_type"));
        assertEquals("600", backend.lastRequest("/wxpay/v2/app_order").get("price"));
        // no WeChat here can pay, so no pay request goes out
        assertEquals("[order_status fail]", told.toString());

        // A pay response delivered to WXPayEntryActivity finishes the chooser and tells
        // pay_success with null data.
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_OK;
        wechatAnswers(resp, "WXPayEntryActivity");
        assertTrue(pay.isFinishing());
        assertEquals("[order_status fail, pay_success null]", told.toString());
    }

    @Test
    public void guestIsBannedFromPaying() throws Exception {
        // Guests are banned: each pay attempt, WeChat or Alipay, tells order_status fail and opens
        // FNPayBanActivity.
        guestLogin();
        provider.doPay(0);
        FNPayActivity pay = next();
        pay.onWeixinPay(null);
        settleTold(1);
        assertEquals("[order_status fail]", told.toString());
        assertTrue(next() instanceof FNPayBanActivity);
        pay.onAliPay(null);
        settleTold(2);
        assertEquals("[order_status fail, order_status fail]", told.toString());
        assertTrue(next() instanceof FNPayBanActivity);
    }

    @Test
    public void orderRetriesAfterNon200AndReportsOnceAfterThreeFailures() throws Exception {
        guestLogin();
        // With one failed answer the order is retried, and a single order_status fail is told.
        backend.failNext(1);
        WeiXinPlugin.getInstance().order("APP");
        settleTold(1);
        // the second attempt reached the backend, which bans guests from paying
        assertTrue(next() instanceof FNPayBanActivity);
        // After three failed answers in a row, one order_status fail is told and no ban screen
        // opens; the full settle below shows that no second report follows.
        backend.failNext(3);
        WeiXinPlugin.getInstance().order("APP");
        settleTold(2);
        settle(() -> false);
        assertEquals("[order_status fail, order_status fail]", told.toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alipayReportsEveryResultAndClosesChooserWhenPaid() throws Exception {
        loginWithWechat("wx-alipayer");
        provider.doPay(0);
        FNPayActivity pay = next();
        pay.onAliPay(null);
        settleTold(2);
        // Alipay orders go to /wxpay/ali/order with a price field.
        assertTrue(backend.lastRequest("/wxpay/ali/order").containsKey("price"));
        // By default the Alipay PayTask in tests reports the user's cancel, told as pay_fail with
        // its message, and the chooser stays open.
        assertEquals("[order_status ok, pay_fail 用户中途取消]", told.toString());
        assertFalse(pay.isFinishing());

        // setPaid(true) makes PayTask succeed. Each Alipay try tells two events, so the success is
        // the fourth entry.
        PayTask.setPaid(true);
        pay.onAliPay(null);
        settleTold(4);
        assertEquals("pay_success ", told.get(3));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void h5PayLoadsMwebUrlAndClosesOncePaid() throws Exception {
        loginWithWechat("wx-h5");
        ActivityController<WeixinH5Pay> controller = Robolectric.buildActivity(WeixinH5Pay.class).setup();
        WeixinH5Pay h5 = controller.get();
        // Confirming disables the button until the MWEB order answer arrives; the page then loads
        // a URL that carries payId.
        click(h5, "confirm_yes_mask");
        assertFalse(view(h5, "confirm_yes_mask").isClickable());
        settleTold(1);
        assertEquals("MWEB", backend.lastRequest("/wxpay/v2/app_order").get("trade_type"));
        String orderId = FNOrderResult.getInstance().orderid;
        assertTrue(((WebView) view(h5, "webview")).getUrl().contains(FNOrderResult.getInstance().payId));

        // Pause and resume make the page poll /wxpay/site/qr_status for the order; while the order
        // is unpaid, confirm is enabled again and the page stays open.
        controller.pause().resume();
        settle(() -> orderId.equals(backend.lastRequest("/wxpay/site/qr_status").get("order_id"))
                && view(h5, "confirm_yes_mask").isClickable());
        assertTrue(view(h5, "confirm_yes_mask").isClickable());
        assertFalse(h5.isFinishing());

        // After disableYes, three failed polls still leave confirm clickable again.
        h5.disableYes();
        backend.failNext(3);
        controller.pause().resume();
        settle(() -> view(h5, "confirm_yes_mask").isClickable());
        assertTrue(view(h5, "confirm_yes_mask").isClickable());

        // Once the backend holds the order as paid, the next resume closes the page and tells
        // pay_success.
        backend.markPaid(orderId);
        controller.pause().resume();
        settle(h5::isFinishing);
        assertEquals("[order_status ok, pay_success ]", told.toString());
    }
}
