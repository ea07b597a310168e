/*
 * Tests the recharge page: it loads the balance and six packages, and the submit button is enabled
 * only when a package is picked and the agreement is checked. The pay dialog creates a server
 * order and sends a pay request, and pay replies are delivered to the app's pay entry activity as
 * the SDK would deliver them. `open()` sets `controller` and `recharge` and must run first in each
 * test. `rows()` lays out the grid each time it is called so its children exist when `pick` walks
 * them.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import net.calneto.wkapp.activity.mine.PaySuccessActivity;
import net.calneto.wkapp.activity.mine.RechargeActivity;
import net.calneto.wkapp.webview.BarWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class RechargeTest extends AppCase {

    /**
     * Kept so tests can drive the lifecycle: pause and resume to refresh the balance, and destroy
     * to leave the page.
     */
    private ActivityController<RechargeActivity> controller;
    private RechargeActivity recharge;

    /** 李明 (100 peaches) opens the recharge page and waits for his balance and the six packages. */
    private void open() {
        login("13800000001");
        // `setup()` runs create, start and resume before the wait below.
        controller = Robolectric.buildActivity(RechargeActivity.class).setup();
        recharge = controller.get();
        // Both conditions must hold: six bound children and the balance text loaded from the
        // server.
        waitFor(() -> rows().getChildCount() == 6 && "100.00".equals(text(R.id.moneyTv)));
    }

    /** The package grid, laid out. */
    private RecyclerView rows() {
        RecyclerView rows = recharge.findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    private String text(int id) {
        return ((TextView) recharge.findViewById(id)).getText().toString();
    }

    /** Taps the package row showing the given price. */
    private void pick(String price) {
        RecyclerView rows = rows();
        // `texts` yields a list, so `contains` matches a whole shown string: "6.00" does not match
        // a row showing "60.00". Every row with that price is clicked, not just the first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(price)) {
                rows.getChildAt(i).performClick();
            }
        }
    }

    private View submit() {
        return recharge.findViewById(R.id.btnSubmit);
    }

    /** WeChat's answer to the pay request, handed to the app's pay callback. */
    private void payAnswer(int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = prepayId;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token key goes into the bundle next to the response fields so the receiving side of
        // the SDK accepts the message.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        // Sends the reply to the app's `WXPayEntryActivity`, the same path a real pay reply takes.
        MMessageActV2.send(app, args);
        // Starting the recorded intent also removes it from the application's start queue. The
        // entry activity finishes itself once it has passed the reply on.
        assertTrue(startIntent(shadowOf(app).getNextStartedActivity()).isFinishing());
    }

    @Test
    public void buyingPeachesPaysWithWeChatAndShowsWhatWasBought() {
        open();
        assertEquals("购买账号：李明", text(R.id.accountTv));
        List<BaseReq> sent = recordWeChat();
        pick("30.00");
        // The later pick replaces the earlier one, so the button shows 60, not 30 + 60.
        pick("60.00");
        assertEquals("支付60元", text(R.id.btnSubmit));
        assertFalse(submit().isEnabled());
        recharge.findViewById(R.id.cb_agreement).performClick();
        assertTrue(submit().isEnabled());
        submit().performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        // The latest dialog is the pay dialog, and it repeats the chosen amount.
        assertTrue(texts(pay.getWindow().getDecorView()).contains("¥60.00"));
        pay.findViewById(R.id.mWxPay).performClick();
        waitFor(() -> sent.size() == 1);

        PayReq req = (PayReq) sent.get(0);
        // Orders are keyed by prepay id, so the request links to its server record.
        JSONObject order = server.getState().getJSONObject("orders").getJSONObject(req.prepayId);
        assertEquals("60.00", order.getString("amount"));
        // The field name is read exactly as the server stores it; 6 peaches are given with the 60
        // package.
        assertEquals(6, order.getIntValue("givpeachNumbe"));
        assertEquals("Sign=WXPay", req.packageValue);
        // unpaid until WeChat answers
        assertFalse(order.getBooleanValue("paid"));
        assertNull(shadowOf(recharge).getNextStartedActivity());

        // The order is marked paid on the server before the reply is sent, as a real payment would
        // be.
        assertTrue(server.payOrder(req.prepayId));
        payAnswer(0, req.prepayId);
        Activity done = next(recharge);
        assertTrue(done instanceof PaySuccessActivity);
        // 66 is the 60 bought plus the 6 given.
        assertTrue(texts(done.getWindow().getDecorView()).contains("您已成功充值66蟠桃"));
        assertFalse(pay.isShowing());
        // Pausing and resuming reloads the balance: 100 + 66 = 166.
        controller.pause().resume();
        waitFor(() -> "166.00".equals(text(R.id.moneyTv)));

        // a page that was left opens no success screen on a later payment
        controller.pause().stop().destroy();
        payAnswer(0, req.prepayId);
        assertNull(shadowOf(recharge).getNextStartedActivity());
    }

    @Test
    public void submitNeedsAPackageAndTheAgreement() {
        open();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The agreement is checked but no package is picked, so submit stays disabled.
        recharge.findViewById(R.id.cb_agreement).performClick();
        assertFalse(submit().isEnabled());
        submit().performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        pick("6.00");
        assertEquals("支付6元", text(R.id.btnSubmit));
        assertTrue(submit().isEnabled());
        // Unchecking the agreement disables submit again even though a package is still picked.
        recharge.findViewById(R.id.cb_agreement).performClick();
        assertFalse(submit().isEnabled());
    }

    @Test
    public void cancelledOrFailedPayShowsWhyAndStays() {
        open();
        pick("6.00");
        // -2 is the cancel code and -1 is the failure code; "wx1" names no order, and neither
        // reply starts the success page.
        payAnswer(-2, "wx1");
        assertEquals("已取消支付", lastToast());
        payAnswer(-1, "wx1");
        assertEquals("支付失败", lastToast());
        assertNull(shadowOf(recharge).getNextStartedActivity());
    }

    @Test
    public void agreementAndQuestionsOpenTheirPages() {
        open();
        String h5 = server.getBaseUrl() + "h5/v2/agreement/";
        int[] links = {R.id.tv_agreement, R.id.wentiBtn};
        // Pairs each link with its expected title bar text and the agreement file it loads.
        String[][] pages = {{"充值服务协议", "pay-server.htm"}, {"充值常见问题", "pay-common-problems.htm"}};
        for (int i = 0; i < 2; i++) {
            String[] page = pages[i];
            recharge.findViewById(links[i]).performClick();
            BarWebActivity web = (BarWebActivity) next(recharge);
            assertEquals(page[0], ((TextView) web.findViewById(R.id.title)).getText().toString());
            String url = shadowOf((android.webkit.WebView) web.getWebFragment().getWebView().getView()).getLastLoadedUrl();
            // The trailing "?" shows that a query is appended to each agreement page.
            assertTrue(url, url.startsWith(h5 + page[1] + "?"));
        }
    }
}
