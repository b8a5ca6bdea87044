/*
 * Drives the ordering screens through Robolectric against the `server` inherited from AppTest.
 * Each test logs in, opens my journeys, picks a row and follows that order into its details,
 * payment, cancellation or refund screens. The helpers journeys, openOrder and payUnpaidOrder
 * build on one another in that order, and each waits for its screen's data before returning. Tests
 * change orders through serverOrder to imitate a payment notice reaching the server before the app
 * asks whether the order is paid. The static pay results on WXAPIFactory and PayTask are set per
 * test and reset after each one.
 */
package com.telrevan.bus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.telrevan.bus.activity.CancelOrderActivity;
import com.telrevan.bus.activity.CancelReasonActivity;
import com.telrevan.bus.activity.CancelSucActivity;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.MyJourneyActivity;
import com.telrevan.bus.activity.OrderActivity;
import com.telrevan.bus.activity.PayActivity;
import com.telrevan.bus.activity.PayFailedActivity;
import com.telrevan.bus.activity.PaySuccessActivity;
import com.telrevan.bus.bean.OrderEntity;
import com.telrevan.bus.util.PreferenceHelper;
import com.telrevan.bus.widgets.ImageViewCheckBox;
import com.telrevan.bus.wxapi.AppRegister;
import com.telrevan.bus.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My journeys, the order's details, paying by WeChat or Alipay, cancelling and the refund. */
@Config(qualifiers = "h1000dp")
public class OrderPayTest extends AppTest {
    /**
     * Serials of the two seeded orders used most: UNPAID's details lead to PayActivity and PAID's
     * to CancelReasonActivity.
     */
    private static final long UNPAID = 10000005, PAID = 10000004;

    /**
     * Runs after every test, so a payErrCode or resultStatus set by one test does not carry into
     * the next; the WeChat failure test relies on -2 being in place, which it treats as a cancel.
     */
    @After
    public void resetPayStandIns() {
        WXAPIFactory.payErrCode = -2;
        PayTask.resultStatus = "6001";
    }

    /**
     * Scans the first user's orders for the serial; tests put new values on the returned object
     * and see them in later responses, as in the refresh test, and an unknown serial fails the
     * test instead of returning null.
     */
    private JSONObject serverOrder(long serial) {
        JSONArray orders = server.data().getJSONArray("users").getJSONObject(0).getJSONArray("orders");
        for (int i = 0; i < orders.size(); i++) {
            if (orders.getJSONObject(i).getLongValue("orderSerial") == serial) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError("no order " + serial);
    }

    /** Logs in and opens my journeys from the drawer. */
    private MyJourneyActivity journeys() {
        MainActivity main = login();
        click(root(main), R.id.btn1);
        MyJourneyActivity journeys = next(MyJourneyActivity.class);
        ListView list = journeys.findViewById(R.id.list);
        // Rows arrive asynchronously from the server, so the activity is returned only once at
        // least one row exists.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return journeys;
    }

    /** Clicks the row of that order in my journeys and waits for its details. */
    private OrderActivity openOrder(MyJourneyActivity journeys, long serial) {
        ListView list = journeys.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((OrderEntity) list.getAdapter().getItem(i)).getOrderSerial() == serial) {
                // The child at the adapter's index is the clicked view, which holds while the list
                // sits at its top; the class's h1000dp qualifier gives a tall screen so the seeded
                // rows are laid out.
                list.performItemClick(list.getChildAt(i), i, i);
                OrderActivity order = next(OrderActivity.class);
                // R.id.sfjetv turning non-empty is the sign that the details response has been
                // bound.
                waitFor(() -> !text(root(order), R.id.sfjetv).isEmpty());
                return order;
            }
        }
        throw new AssertionError("no row " + serial);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private PayActivity payUnpaidOrder() {
        OrderActivity order = openOrder(journeys(), UNPAID);
        click(root(order), R.id.zfLayout);
        return next(PayActivity.class);
    }

    private TextView row(ListView list, int position) {
        // getChildAt counts from the first visible row, so position means an on-screen row, not an
        // adapter index once the list has scrolled.
        return list.getChildAt(position).findViewById(R.id.state);
    }

    private int color(int id) {
        // Resolves the colour resource to the same int form that getCurrentTextColor returns, so
        // the two compare directly.
        return app.getResources().getColor(id);
    }

    /** The WeChat pay receivers that are registered. */
    private int payReceivers() {
        int count = 0;
        // Counts only PayActivity.WxPayBackBroadCast instances; the WeChat failure test expects
        // zero after the pay screen is destroyed and one after a repeated tap.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            count += wrapper.getBroadcastReceiver() instanceof PayActivity.WxPayBackBroadCast ? 1 : 0;
        }
        return count;
    }

    /**
     * Pulls the list down with the finger, then ends the spinner's animation, as drawing would
     * (Robolectric does not draw, so it never ends there).
     */
    private void swipeDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Four events 20 ms apart at x=100 drag the finger from y=10 to 400, a 390-pixel pull; the
        // assertion below checks it was enough to start a refresh.
        float[] ys = {10, 40, 200, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        }
        assertTrue(layout.isRefreshing());
        // onAnimationEnd is protected on View, so reflection opens it; Method.invoke dispatches to
        // the child's own override, so the spinner's end-of-animation code runs.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) {
                end.invoke(layout.getChildAt(i));
            }
        }
    }
    /** Adds orders older than the seeded five, each 20 making the list one page longer. */
    private void addOldOrders(int count) {
        JSONArray orders = server.data().getJSONArray("users").getJSONObject(0).getJSONArray("orders");
        for (int i = 0; i < count; i++) {
            // Each copy of order 10000002 gets a serial from 20000000 upward and createTime 1000,
            // 999 and so on, so the copies list after the seeded five in serial order.
            JSONObject old = (JSONObject) serverOrder(10000002).clone();
            old.put("orderSerial", 20000000 + i);
            old.put("createTime", 1000 - i);
            orders.add(old);
        }
    }

    @Test
    public void journeysListPagedOrdersWithColouredStatusRefreshAndOpenARow() throws Exception {
        // 25 orders in all: page one holds the five seeded orders and 20000000 to 20000014, page
        // two the last five, ending with 20000019.
        addOldOrders(20);   // two pages of 20
        MyJourneyActivity journeys = journeys();
        ListView list = journeys.findViewById(R.id.list);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("订单编号：10000005", text(list.getChildAt(0), R.id.orderSn));
        assertEquals("待支付·请尽快支付", row(list, 0).getText().toString());
        assertEquals(color(R.color.red_FF5B45), row(list, 0).getCurrentTextColor());
        assertEquals("未出行·等待出行", row(list, 1).getText().toString());
        assertEquals(color(R.color.themeColor), row(list, 1).getCurrentTextColor());
        assertEquals("¥50.00", text(list.getChildAt(1), R.id.money));
        assertEquals("执行中·正在前往目的地", row(list, 2).getText().toString());
        assertEquals("订单已结束·感谢您的乘坐", row(list, 3).getText().toString());
        assertEquals(color(R.color.text_F2B10F), row(list, 3).getCurrentTextColor());
        assertEquals("已取消", row(list, 4).getText().toString());
        assertEquals(color(R.color.text_959595), row(list, 4).getCurrentTextColor());

        // Row 19 is the last of page one; selecting it reaches the bottom, and the scroll listener
        // asks for currentPage 2.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals("2", server.lastParams("/order/getOrdersOfCusByPage").get("currentPage"));
        assertEquals(20000019, ((OrderEntity) list.getAdapter().getItem(24)).getOrderSerial());

        list.setSelection(0);
        waitFor(() -> !list.canScrollVertically(-1));
        // Only the server changes here; the first row still reads 待支付 until the pull-to-refresh
        // reloads page one.
        serverOrder(UNPAID).put("orderStatus", 2);
        SwipeRefreshLayout refresh = journeys.findViewById(R.id.refreshLayout);
        swipeDown(refresh);
        waitFor(() -> "未出行·等待出行".equals(row(list, 0).getText().toString()));
        // A refresh replaces the list with page one, so the five rows of page two are dropped and
        // 25 falls back to 20.
        assertEquals(20, list.getAdapter().getCount());
        assertFalse(refresh.isRefreshing());

        OrderActivity order = openOrder(journeys, PAID);
        // The row click passes the serial to OrderActivity as the orderSn extra.
        assertEquals(PAID, order.getIntent().getLongExtra("orderSn", -1));
        assertEquals("合肥市蜀山区东流路100号", text(root(order), R.id.start));
    }

    // Error paths: a second scroll to the bottom before the next page comes asks for no
    // other page; a refresh that fails stops its spinner and keeps the list.
    @Test
    public void scrollingAgainBeforeThePageComesAndARefreshThatFails() throws Exception {
        // 45 orders give pages of 20, 20 and 5; a count that stops at 40 shows the second bottom
        // event asked for no third page.
        addOldOrders(40);   // three pages of 20
        MyJourneyActivity journeys = journeys();
        ListView list = journeys.findViewById(R.id.list);
        // mOnScrollListener is AbsListView's field holding the listener the activity set; calling
        // onScroll with first 10, visible 10 and total 20 reaches the bottom, since 10 + 10 = 20,
        // twice before page two answers.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 10, 10, 20);
        scroll.onScroll(list, 10, 10, 20);
        waitFor(() -> list.getAdapter().getCount() > 20);
        // Lets any further request finish, so a stray third page would show as 45 rows.
        settle();
        assertEquals(40, list.getAdapter().getCount());

        // While offline, the refresh ends in the 请检查网络是否畅通 toast, yet the spinner must stop and
        // the 40 loaded rows must stay.
        offline();
        SwipeRefreshLayout refresh = journeys.findViewById(R.id.refreshLayout);
        swipeDown(refresh);
        waitForToast("请检查网络是否畅通");
        assertFalse(refresh.isRefreshing());
        assertEquals(40, list.getAdapter().getCount());
    }

    @Test
    public void orderDetailsShowStatusRefundAndTypeAndTheButtonPaysOrCancels() {
        MyJourneyActivity journeys = journeys();
        OrderActivity unpaid = openOrder(journeys, UNPAID);
        assertEquals("拼车", text(root(unpaid), R.id.mstv));
        assertEquals("待系统分配", text(root(unpaid), R.id.cxtv));
        assertEquals("1人", text(root(unpaid), R.id.rstv));
        // tkLayout holds the refund state and stays hidden for an order with no refund.
        assertEquals(View.GONE, unpaid.findViewById(R.id.tkLayout).getVisibility());
        // The same zfLayout opens PayActivity here, CancelReasonActivity for PAID below, and is
        // hidden for the refunded and charter orders.
        click(root(unpaid), R.id.zfLayout);
        PayActivity pay = next(PayActivity.class);
        assertEquals("30.00", text(root(pay), R.id.money));

        OrderActivity paid = openOrder(journeys, PAID);
        assertEquals("¥60.00", text(root(paid), R.id.yfjetv));
        assertEquals("-¥10.00", text(root(paid), R.id.yhjetv));
        assertEquals("¥50.00", text(root(paid), R.id.sfjetv));
        // The status image is matched by the drawable resource it was created from.
        assertEquals(R.mipmap.icon_weichuxing, shadowOf(((ImageView) paid.findViewById(R.id.state_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.zfLayout).getVisibility());
        click(root(paid), R.id.zfLayout);
        CancelReasonActivity reason = next(CancelReasonActivity.class);
        assertEquals(PAID, reason.getIntent().getLongExtra("orderSn", -1));

        OrderActivity refunded = openOrder(journeys, 10000001);
        assertEquals(View.VISIBLE, refunded.findViewById(R.id.tkLayout).getVisibility());
        assertEquals("退款成功", text(root(refunded), R.id.tkzttv));
        assertEquals(View.GONE, refunded.findViewById(R.id.zfLayout).getVisibility());

        OrderActivity car = openOrder(journeys, 10000002);
        assertEquals("包车", text(root(car), R.id.mstv));
        assertEquals("4座高级轿车", text(root(car), R.id.cxtv));
        // The charter order hides the passenger-count row R.id.rs.
        assertEquals(View.GONE, car.findViewById(R.id.rs).getVisibility());
        assertEquals(View.GONE, car.findViewById(R.id.zfLayout).getVisibility());
    }

    @Test
    public void alipayFailsThenRetriesTheRememberedWayAndSucceeds() {
        PayActivity pay = payUnpaidOrder();
        // box1 is ticked on a first visit, and with it 去支付 goes to WeChat, as in the WeChat tests.
        assertTrue(((ImageViewCheckBox) pay.findViewById(R.id.box1)).isChecked());
        clickText(pay, "支付宝支付");
        clickText(pay, "去支付");
        PayFailedActivity failed = next(PayFailedActivity.class);
        assertEquals("未成功支付¥30.00", text(root(failed), R.id.money));
        // The chosen way is saved under Pay/DefaultWay even though the payment failed, and the
        // retry screen reads it to tick box2.
        assertEquals("支付宝", PreferenceHelper.readString(app, "Pay", "DefaultWay"));

        clickText(failed, "重新支付");
        PayActivity again = next(PayActivity.class);
        assertTrue(((ImageViewCheckBox) again.findViewById(R.id.box2)).isChecked());
        assertFalse(((ImageViewCheckBox) again.findViewById(R.id.box1)).isChecked());
        // With resultStatus 9000 the app goes on to checkOrderIsPaid, and the server change below
        // makes that check answer paid.
        PayTask.resultStatus = "9000";
        serverOrder(UNPAID).put("orderStatus", 2);   // Alipay's notice reached the server
        clickText(again, "去支付");
        PaySuccessActivity success = next(PaySuccessActivity.class);
        assertEquals("10000005", server.lastParams("/order/checkOrderIsPaid").get("orderSerial"));
        assertEquals("支付成功", text(root(success), R.id.title));
        assertEquals("已成功支付¥30.00", text(root(success), R.id.money));
        assertEquals("请保持您的手机畅通等待司机到\n您的预约地点接您", text(root(success), R.id.desc));
        clickText(success, "返回首页");
        next(MainActivity.class);
    }

    @Test
    public void wechatResultActivityBroadcastsThePaidResultToPayActivity() {
        PayActivity pay = payUnpaidOrder();
        // payErrCode 0 sends WXPayEntryActivity down its success path.
        WXAPIFactory.payErrCode = 0;
        clickText(pay, "去支付");
        // The app creates the bill on the server before starting WeChat, so the test waits for a
        // started activity before reading createWxpayBill's parameters.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("10000005", server.lastParams("/order/createWxpayBill").get("orderSerial"));
        serverOrder(UNPAID).put("orderStatus", 2);   // WeChat's notice reached the server
        WXPayEntryActivity wx = next(WXPayEntryActivity.class);
        // WXPayEntryActivity finishes at once and passes the result by broadcast to the receiver
        // PayActivity registered, which shows the toast and opens PaySuccessActivity.
        assertTrue(wx.isFinishing());
        waitForToast("支付成功");
        PaySuccessActivity success = next(PaySuccessActivity.class);
        assertEquals("支付成功", text(root(success), R.id.title));
        assertEquals("微信", PreferenceHelper.readString(app, "Pay", "DefaultWay"));
    }

    // The registered app id stays inside the WeChat stand-in, so only the receiver is checked.
    @Test
    public void appRegisterIsDeclaredForWeChatsRefreshAndRuns() {
        // Exactly one manifest receiver, AppRegister, must match this action, and sending the
        // broadcast runs its onReceive.
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(refresh);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof AppRegister);
        app.sendBroadcast(refresh);
        settle();
    }

    @Test
    public void cancelAPaidOrderWithAReasonAndGetTheRefund() {
        OrderActivity order = openOrder(journeys(), PAID);
        click(root(order), R.id.zfLayout);
        CancelReasonActivity reason = next(CancelReasonActivity.class);
        clickText(reason, "行程有变");
        // Only the last reason ticked reaches the server as cancelReason, as the assertion below
        // shows.
        clickText(reason, "等待时间太长");
        clickText(reason, "下一步");
        CancelOrderActivity cancel = next(CancelOrderActivity.class);
        // CancelOrderActivity loads the refund amount from the server, so the test waits for it
        // before checking the plain figure in money2.
        waitFor(() -> "¥50.00".equals(text(root(cancel), R.id.money)));
        assertEquals("50.00", text(root(cancel), R.id.money2));
        clickText(cancel, "确认取消");
        CancelSucActivity done = next(CancelSucActivity.class);
        assertEquals("订单已取消，退款¥50.00将在1-3个工作日内原路退回", text(root(done), R.id.desc));
        // Cancelling sets orderStatus 10 and refundStatus 1 on the server and stores the reason.
        assertEquals(10, serverOrder(PAID).getIntValue("orderStatus"));
        assertEquals(1, serverOrder(PAID).getIntValue("refundStatus"));
        assertEquals("等待时间太长", serverOrder(PAID).getString("cancelReason"));
        clickText(done, "返回首页");
        next(MainActivity.class);
    }

    // Error paths: WeChat's pay cancelled (-2) and failed (any other code) both end on the failed screen;
    // a second tap on 去支付 leaves one receiver, and the destroyed screen leaves none.
    @Test
    public void wechatPayCancelledOrFailedEndsOnTheFailedScreen() {
        PayActivity pay = payUnpaidOrder();
        // The default payErrCode -2 makes the WeChat result a cancel.
        clickText(pay, "去支付");
        next(WXPayEntryActivity.class);
        waitForToast("取消支付");
        PayFailedActivity failed = next(PayFailedActivity.class);
        // Opening the failed screen finishes PayActivity; destroying it must unregister its
        // receiver, leaving zero.
        assertTrue(pay.isFinishing());
        destroy(pay);
        assertEquals(0, payReceivers());

        clickText(failed, "重新支付");
        PayActivity again = next(PayActivity.class);
        WXAPIFactory.payErrCode = -1;
        clickText(again, "去支付");
        // getNextStartedActivity takes the first WeChat start off the queue, so next() after the
        // second tap sees the second start; the first tap's receiver must not stay beside the
        // second's.
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null);   // back from WeChat unanswered
        clickText(again, "去支付");
        next(WXPayEntryActivity.class);
        assertEquals(1, payReceivers());
        waitForToast("支付失败");
        next(PayFailedActivity.class);
        // A failed WeChat result never asks checkOrderIsPaid, and the order stays at status 1.
        assertNull(server.lastParams("/order/checkOrderIsPaid"));
        assertEquals(1, serverOrder(UNPAID).getIntValue("orderStatus"));
    }

    // Error path: no order number (-1) loads no details, and paying it is refused.
    @Test
    public void missingOrderNumberLoadsNothingAndCannotBePaid() {
        login();
        // An intent without orderSn sends no details request and keeps zfLayout hidden.
        OrderActivity order = launch(OrderActivity.class, new Intent(app, OrderActivity.class));
        settle();
        assertNull(server.lastParams("/order/getOrderDetails"));
        assertEquals(View.GONE, order.findViewById(R.id.zfLayout).getVisibility());

        // Clears earlier starts, so the final peek sees only what these pay attempts start.
        shadowOf(app).clearNextStartedActivities();
        PayActivity pay = launch(PayActivity.class, new Intent(app, PayActivity.class).putExtra("money", "30"));
        clickText(pay, "支付宝支付");
        clickText(pay, "去支付");
        // Alipay refuses at once with 获取订单信息错误, while WeChat still sends createWxpayBill with
        // orderSerial -1 before showing 请检查网络是否畅通; neither starts an activity.
        waitForToast("获取订单信息错误");
        clickText(pay, "微信支付");
        clickText(pay, "去支付");
        waitForToast("请检查网络是否畅通");
        assertEquals("-1", server.lastParams("/order/createWxpayBill").get("orderSerial"));
        settle();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    // Error path: a refund asked for an unpaid order is refused, and nothing is cancelled.
    @Test
    public void refundOfAnUnpaidOrderIsRefused() {
        login();
        CancelReasonActivity reason = launch(CancelReasonActivity.class,
                new Intent(app, CancelReasonActivity.class).putExtra("orderSn", UNPAID));
        clickText(reason, "其他原因");
        clickText(reason, "下一步");
        CancelOrderActivity cancel = next(CancelOrderActivity.class);
        // ShadowToast.reset clears this toast, so the same text after 确认取消 proves a second refusal
        // rather than the first toast read again.
        waitForToast("获取退款信息失败1026");
        ShadowToast.reset();
        clickText(cancel, "确认取消");
        waitForToast("获取退款信息失败1026");
        // Confirming never reaches cancelOrder, and the order stays at status 1.
        assertNull(server.lastParams("/order/cancelOrder"));
        assertEquals(1, serverOrder(UNPAID).getIntValue("orderStatus"));
    }

}
