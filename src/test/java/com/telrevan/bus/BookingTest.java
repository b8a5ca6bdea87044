/*
 * Runs the booking screens end to end under Robolectric. Each test logs in, sets the end 六安汽车站
 * through book, and opens the shared-seat or whole-car screen. It then picks a shift in the wheel
 * dialog, a seat count or car type and a coupon, submits, and checks the pay screen against the
 * order the server stored. The tests also read and edit the server's data in place through shift
 * and orders. They use this to change what the server will answer (seats taken, a coupon's limit)
 * and to check what a submit changed.
 */
package com.telrevan.bus;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.activity.BaoActivity;
import com.telrevan.bus.activity.ContactPhone;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.MyCouponActivity;
import com.telrevan.bus.activity.PayActivity;
import com.telrevan.bus.activity.PinActivity;
import com.telrevan.bus.activity.SeacherActivity;
import com.telrevan.bus.widgets.CycleWheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking a shared seat or a whole car, with a coupon chosen for it. */
public class BookingTest extends AppTest {
    /**
     * ISO year-month-day of the test machine's clock, so expected times are built as TODAY + "
     * 16:00" and match whatever day the test runs.
     */
    private static final String TODAY = LocalDate.now().toString();
    /**
     * Set by book; the search screen's result is handed back to this activity, which owns the
     * fragment that asked for it.
     */
    private MainActivity main;

    @Test
    public void sharedSeatWithCouponGoesToPay() throws Exception {
        PinActivity pin = book(PinActivity.class);
        View v = pin.getWindow().getDecorView();
        // The page fills its fare from the server, so the test waits until one seat's 30.00 shows
        // before checking anything else.
        waitFor(() -> "订单金额¥30.00".equals(text(v, R.id.money)));
        assertEquals("合肥市蜀山区东流路100号", text(v, R.id.start));
        assertEquals("六安汽车站", text(v, R.id.end));
        assertEquals(PHONE, text(v, R.id.phone));

        // the shift dialog: days, and each day's times with the seats left in brackets
        click(v, R.id.r1);
        Dialog times = ShadowDialog.getLatestDialog();
        CycleWheelView days = (CycleWheelView) times.findViewById(R.id.cyc1);
        CycleWheelView hours = (CycleWheelView) times.findViewById(R.id.cyc2);
        settle();
        assertEquals(Arrays.asList("今天", "明天", "后天"), labels(days));
        // Day 0 has 10 seats at 08:00 and 2 at 16:00; the bracket is the seats left on that shift.
        assertEquals(Arrays.asList("08:00 (10)", "16:00 (2)"), labels(hours));
        days.setSelection(1);
        settle();
        // Moving the day wheel to index 1 refills the time wheel with that day's shifts, after the
        // looper has run.
        assertEquals(Arrays.asList("08:00 (0)", "14:00 (6)"), labels(hours));
        click(times.getWindow().getDecorView(), R.id.sure_dialog);
        // Confirming 08:00 tomorrow, which has 0 seats, is refused with this toast, and the time
        // field stays empty.
        assertEquals("座位数为0", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(v, R.id.time));
        days.setSelection(0);
        settle();
        hours.setSelection(1);
        settle();
        click(times.getWindow().getDecorView(), R.id.sure_dialog);
        assertFalse(times.isShowing());
        // Index 1 of day 0 is 16:00; confirming closes the dialog and writes the date and time
        // into the form.
        assertEquals(TODAY + " 16:00", text(v, R.id.time));

        // two seats left: the count stops at two
        click(v, R.id.jia);
        // Two seats at 30.00 each give 60.00.
        assertEquals("订单金额¥60.00", text(v, R.id.money));
        click(v, R.id.jia);
        assertEquals("2", text(v, R.id.cc));
        // A third press finds only 2 seats left on 16:00, so the count stays 2 and a tip dialog
        // names the limit.
        assertEquals("该时间只剩2个座位", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tipstt));

        // the coupon: only the enabled ones for 60.00 can be chosen
        click(v, R.id.r3);
        // The coupon list is asked for with the order's current amount, 60.00, which decides which
        // coupons can be chosen.
        MyCouponActivity coupons = openCoupons("60.00");
        chooseCoupon(coupons, 1);   // 满100减20
        // Row 1 needs 100 and 60.00 is below it, so the click is ignored and the list stays open.
        assertFalse(coupons.isFinishing());
        chooseCoupon(coupons, 2);   // 满50享8折
        returnResult(pin, coupons);
        assertEquals("满50享8折", text(v, R.id.yhq));
        // Row 2 takes 20 percent off: 60.00 × 0.8 = 48.00.
        assertEquals("订单金额¥48.00", text(v, R.id.money));

        // the preview, then submit from it
        click(v, R.id.scan);
        View preview = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("合肥-六安", text(preview, R.id.name));
        assertEquals("¥30.00", text(preview, R.id.value1));
        // The preview shows one seat's price, the saving 60.00 − 48.00 = 12.00, and the count of
        // 2.
        assertEquals("-¥12.00", text(preview, R.id.value2));
        assertEquals("x2", text(preview, R.id.value3));
        assertEquals("订单金额¥48.00", text(preview, R.id.btncc));
        click(preview, R.id.order_dialog);
        PayActivity pay = next(PayActivity.class);
        assertEquals("48.00", text(pay.getWindow().getDecorView(), R.id.money));
        JSONObject order = lastOrder();
        // The pay screen is handed the serial of the order the server just appended, as the extra
        // orderSn.
        assertEquals(order.getLongValue("orderSerial"), pay.getIntent().getLongExtra("orderSn", -1));
        assertEquals("48.00", order.getString("paidMoney"));
        assertEquals(2, order.getIntValue("qty"));
        assertEquals(TODAY + " 16:00:00", order.getString("time"));
        assertEquals(3, order.getIntValue("ticketId"));
        assertEquals("合肥市蜀山区东流路100号", order.getString("fromPlaceAddress"));
        // The start point's longitude reaches the server unchanged, checked to within 1e-9.
        assertEquals(117.2272, order.getDoubleValue("fromPlaceX"), 1e-9);
        // Booking 2 seats on a 16:00 shift that had 2 left brings its count to 0 in the server's
        // data.
        assertEquals(0, shift(0, "16:00").getIntValue("qty"));
    }

    @Test
    public void sharedSeatRefusesNoTimeCouponBelowLimitAndSeatsGone() throws Exception {
        PinActivity pin = book(PinActivity.class);
        View v = pin.getWindow().getDecorView();
        waitFor(() -> "订单金额¥30.00".equals(text(v, R.id.money)));

        // no time chosen: preview, coupon, count and submit all ask for one
        click(v, R.id.scan);
        // Every action here needs a shift first; the preview, coupon, count and submit each check
        // for one before doing anything.
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        click(v, R.id.r3);
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        // Pressing the coupon row without a time starts no activity, so no coupon list opens.
        assertNull(shadowOf(app).peekNextStartedActivity());
        click(v, R.id.jia);
        assertEquals("请选择出行时间", ShadowToast.getTextOfLatestToast());
        // The submit check expects the same text as the count check above, so the old toast is
        // cleared first; without this the assert would pass even if submit showed none.
        ShadowToast.reset();
        click(v, R.id.submit);
        assertEquals("请选择出行时间", ShadowToast.getTextOfLatestToast());
        settle();
        // No request to submit a shared order reached the server.
        assertNull(server.lastParams("/order/submitShareOrder"));

        // 16:00 today, two seats
        click(v, R.id.r1);
        Dialog times = ShadowDialog.getLatestDialog();
        settle();
        ((CycleWheelView) times.findViewById(R.id.cyc2)).setSelection(1);
        settle();
        click(times.getWindow().getDecorView(), R.id.sure_dialog);

        // 30.00 does not reach the 50.00 of 满50享8折: it cannot be chosen
        click(v, R.id.r3);
        MyCouponActivity coupons = openCoupons("30.00");
        chooseCoupon(coupons, 2);   // 满50享8折
        assertFalse(coupons.isFinishing());
        chooseCoupon(coupons, 0);   // 10元现金券
        returnResult(pin, coupons);
        // The 10.00 cash coupon needs no minimum: 30.00 − 10.00 = 20.00.
        assertEquals("订单金额¥20.00", text(v, R.id.money));

        // someone else takes the last seats before the submit
        shift(0, "16:00").put("qty", 0);
        click(v, R.id.submit);
        waitForToast("提交订单失败: 1103");
        assertFalse(pin.isFinishing());
        // After the refused submit, the server's order list holds five entries.
        assertEquals(5, orders().size());
    }

    @Test
    public void wholeCarWithPhoneAndCouponGoesToPayAfterSeatsRunOut() throws Exception {
        // Renames the first user's second coupon and sets its limit to 190, so it can be used on
        // both car prices (300.00 and 200.00).
        server.data().getJSONArray("users").getJSONObject(0).getJSONArray("tickets").getJSONObject(1)
                .fluentPut("name", "满190减20").put("minMoneyLimit", 190);
        BaoActivity bao = book(BaoActivity.class);
        View v = bao.getWindow().getDecorView();
        assertEquals("合肥市蜀山区东流路100号", text(v, R.id.start));
        assertEquals("六安汽车站", text(v, R.id.end));

        // car type: the checked box's price, and each box brings its own
        assertEquals("订单金额¥200.00", text(v, R.id.info));
        click(v, R.id.car2);
        assertEquals("订单金额¥300.00", text(v, R.id.info));
        click(v, R.id.car1);
        assertEquals("订单金额¥200.00", text(v, R.id.info));

        // shift times count whole cars of four seats
        click(v, R.id.time);
        Dialog times = ShadowDialog.getLatestDialog();
        CycleWheelView days = (CycleWheelView) times.findViewById(R.id.cyc1);
        settle();
        // Whole cars divide seats by four: 10 seats at 08:00 give 2 cars, and 2 seats at 16:00
        // give 0.
        assertEquals(Arrays.asList("08:00 (2)", "16:00 (0)"), labels((CycleWheelView) times.findViewById(R.id.cyc2)));
        // Confirming without moving either wheel takes day 0 and its first time, 08:00.
        click(times.getWindow().getDecorView(), R.id.sure_dialog);
        assertEquals(TODAY + " 08:00", text(v, R.id.timetv));

        click(v, R.id.phone);
        ContactPhone contact = next(ContactPhone.class);
        type(contact, R.id.phoneE, "13900139000");
        clickText(contact, "确定");
        // The typed number comes back as the contact screen's result and replaces the one shown.
        returnResult(bao, contact);
        assertEquals("13900139000", text(v, R.id.phonetv));

        // the coupon chosen for the 6-seat car still holds for the 4-seat car's 200.00
        click(v, R.id.car2);
        click(v, R.id.coupon);
        // The coupon list is asked for with the 300.00 of the checked six-seat car.
        MyCouponActivity coupons = openCoupons("300.00");
        chooseCoupon(coupons, 1);   // 满190减20
        returnResult(bao, coupons);
        // The coupon takes 20 off: 300.00 − 20.00 = 280.00.
        assertEquals("订单金额¥280.00", text(v, R.id.info));
        click(v, R.id.car1);
        assertEquals("满190减20", text(v, R.id.coupontv));
        // Going back to the 200.00 car keeps the coupon, since 200.00 still reaches its 190 limit:
        // 200.00 − 20.00 = 180.00.
        assertEquals("订单金额¥180.00", text(v, R.id.info));

        click(v, R.id.scan);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("4座高级轿车", text(preview.getWindow().getDecorView(), R.id.name));
        assertEquals("-¥20.00", text(preview.getWindow().getDecorView(), R.id.value2));
        assertEquals("订单金额¥180.00", text(preview.getWindow().getDecorView(), R.id.btncc));
        // Cancelling the preview closes it and submits nothing.
        click(preview.getWindow().getDecorView(), R.id.cancel_dialog);
        assertFalse(preview.isShowing());

        // the seats run out before the submit; the day after tomorrow still has a car
        shift(0, "08:00").put("qty", 3);
        click(v, R.id.submit);
        waitForToast("提交订单失败: 余票不足");
        assertFalse(bao.isFinishing());
        click(v, R.id.time);
        days = (CycleWheelView) ShadowDialog.getLatestDialog().findViewById(R.id.cyc1);
        days.setSelection(2);
        settle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.sure_dialog);
        // On day 2 the first time on the wheel is 10:00.
        assertEquals(LocalDate.now().plusDays(2) + " 10:00", text(v, R.id.timetv));
        click(v, R.id.submit);
        PayActivity pay = next(PayActivity.class);
        assertEquals("180.00", text(pay.getWindow().getDecorView(), R.id.money));
        JSONObject order = lastOrder();
        assertEquals(order.getLongValue("orderSerial"), pay.getIntent().getLongExtra("orderSn", -1));
        assertEquals("CAR", order.getString("carType"));
        assertEquals("13900139000", order.getString("contact"));
        // The order keeps the car's full price, 200.00, while the pay screen shows 180.00 after
        // the coupon.
        assertEquals("200.00", order.getString("totalMoney"));
        assertEquals(2, order.getIntValue("ticketId"));
        // The server's seat count for the day-2 10:00 shift after this booking.
        assertEquals(8, shift(2, "10:00").getIntValue("qty"));
    }

    /** From the main screen: the end 六安汽车站, then 拼车 or 包车 and 预约. */
    private <T extends Activity> T book(Class<T> type) {
        // The main fragment fills its start address from the server before the end can be chosen.
        main = login();
        View zv = main.getSupportFragmentManager().findFragmentByTag("zhuanche").getView();
        waitFor(() -> "合肥市蜀山区东流路100号".equals(text(zv, R.id.starttv)));
        click(zv, R.id.endtv);
        SeacherActivity end = next(SeacherActivity.class);
        // The search list must hold its two results before the text can be found and clicked.
        waitFor(() -> ((android.support.v7.widget.RecyclerView) end.findViewById(R.id.list1)).getAdapter().getItemCount() == 2);
        clickText(end, "六安汽车站");
        // The search result goes to the main activity, which passes it to the fragment; the order
        // button then appears.
        returnResult(main, end);
        waitFor(() -> zv.findViewById(R.id.orderBtn).getVisibility() == View.VISIBLE);
        // 包车 is chosen for the whole-car screen, and 拼车 for every other type.
        click(zv, type == BaoActivity.class ? R.id.baoLayout : R.id.pinLayout);
        click(zv, R.id.btnYuyue);
        T activity = next(type);
        settle();
        return activity;
    }

    private MyCouponActivity openCoupons(String money) {
        MyCouponActivity coupons = next(MyCouponActivity.class);
        // Checks the title and the amount the list was asked for, so a test can tell which price
        // the coupon must meet.
        waitFor(() -> ((ListView) coupons.findViewById(R.id.list)).getAdapter().getCount() == 5);   // with the activity coupon
        assertEquals("使用优惠券", text(coupons.getWindow().getDecorView(), R.id.title));
        assertEquals(money, server.lastParams("/getAllValidTickets").get("money"));
        return coupons;
    }

    private static void chooseCoupon(MyCouponActivity coupons, int position) {
        ListView list = (ListView) coupons.findViewById(R.id.list);
        // Clicks the child at the same index as the position, which holds only while the list's
        // first visible row is 0; the position is also passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The labels a wheel shows, without its blank end rows. */
    private static List<String> labels(CycleWheelView wheel) {
        List<String> labels = new ArrayList<>();
        Adapter adapter = wheel.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The wheel pads its ends with empty strings, so these are dropped from the labels.
            if (!"".equals(adapter.getItem(i))) {
                labels.add((String) adapter.getItem(i));
            }
        }
        return labels;
    }

    private JSONArray orders() {
        // The first user's orders in the server's data; edits made through the returned array
        // change what the server holds.
        return server.data().getJSONArray("users").getJSONObject(0).getJSONArray("orders");
    }

    private JSONObject lastOrder() {
        // The order appended last, which is the one a submit just stored.
        return orders().getJSONObject(orders().size() - 1);
    }

    /** The seeded shift of route 合肥-六安 on the day (counted from today) at the time. */
    private JSONObject shift(int day, String time) {
        // Searches shifts of the first route by day offset and time, so tests can read or change
        // seats in place; with no match it fails the test at once.
        JSONArray shifts = server.data().getJSONArray("routes").getJSONObject(0).getJSONArray("shifts");
        for (int i = 0; i < shifts.size(); i++) {
            JSONObject s = shifts.getJSONObject(i);
            if (s.getIntValue("day") == day && time.equals(s.getString("time"))) {
                return s;
            }
        }
        throw new AssertionError("no shift " + day + " " + time);
    }
}
