/*
 * Runs the message list, the coupon list, help, feedback and the contact phone screen under
 * Robolectric, each test starting from a logged-in main screen. Several tests edit the server's
 * data before or during the test (messages read or removed, latest version), then check both the
 * screens and the data the server holds afterwards. Lists are read through row, which builds a
 * fresh row from the adapter, while taps go through clickRow, which scrolls the real row into view
 * first. Dialogs are awaited through dialogWith, since they appear only after a server answer.
 */
package com.telrevan.bus;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.activity.ContactPhone;
import com.telrevan.bus.activity.FeedBackActivity;
import com.telrevan.bus.activity.HelpActivity;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.MyCouponActivity;
import com.telrevan.bus.activity.MyMsgActivity;
import com.telrevan.bus.activity.UpdateVersionActivity;
import com.telrevan.bus.activity.WebViewActivity;
import com.telrevan.bus.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My messages, my coupons, help, feedback, the contact phone and web pages. */
public class MessageHelpTest extends AppTest {

    /** Two pages of messages, the unread one dotted; its detail marks it read and the dots go. */
    @Test
    public void messagesArePagedAndReadingTheUnreadOneClearsTheDots() {
        // Holds the server object's monitor while editing its news, so the edits do not interleave
        // with code that locks the same object.
        synchronized (server) {
            for (Object news : news()) {
                ((JSONObject) news).put("hasRead", ((JSONObject) news).getIntValue("newsId") != 3);
            }
        }
        MainActivity main = login();
        // One unread message is enough to show both red dots on the main screen.
        waitFor(() -> main.findViewById(R.id.red_circle).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.red_circle2).getVisibility());
        MyMsgActivity msg = openMessages(main);
        // The seven messages come as pages of five, so a second page (5 + 2 = 7) is asked for and
        // is the last one requested.
        assertEquals("2", server.lastParams("/getNewsListByPage").get("currentPage"));
        assertEquals(View.VISIBLE, msg.findViewById(R.id.red_circle).getVisibility());
        ListView list = msg.findViewById(R.id.list);
        for (int i = 0; i < 7; i++) {   // newest first: message 3 is the fifth row
            assertEquals("row " + i, i == 4 ? View.VISIBLE : View.GONE, dot(list, i));
        }

        clickRow(list, 4);
        Dialog detail = dialogWith(R.id.msgtt);
        View box = detail.getWindow().getDecorView();
        assertEquals("合肥-芜湖线路开通", text(box, R.id.msgtt));
        assertEquals("合肥至芜湖拼车服务已开通，欢迎乘坐。", text(box, R.id.msgcc));
        // The expected corner pixel is the low 24 bits of the picture path's hashCode with full
        // alpha; the test waits until the image shows that colour.
        int colour = 0xff000000 | ("/img/news-3.png".hashCode() & 0xffffff);   // the stand-in's picture
        waitFor(() -> corner(box.findViewById(R.id.img)) == colour);
        // Opening the detail marks the message read, and the screen's dot goes once the server
        // answers.
        waitFor(() -> msg.findViewById(R.id.red_circle).getVisibility() == View.GONE);
        assertEquals(View.GONE, dot(list, 4));
        // The stored unread count falls from 1 to 0.
        assertEquals(0, PreferenceHelper.readInt(app, "user", "NewsCount", -1));
        assertTrue(news().getJSONObject(2).getBooleanValue("hasRead"));   // message 3 on the server
        click(box, R.id.cancel_dialog);
        assertFalse(detail.isShowing());

        clickText(msg, "返回");
        assertTrue(msg.isFinishing());
        // Back on the main screen, both dots must follow the new unread count of 0.
        resume(main);
        assertEquals(View.GONE, main.findViewById(R.id.red_circle).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.red_circle2).getVisibility());
    }

    /** Error path: a scroll to the bottom while page one is asked again leaves page two to come next. */
    @Test
    public void scrollWhilePageOneIsAskedAgainStillGetsPageTwo() {
        MyMsgActivity msg = openMessages(login());
        ListView list = msg.findViewById(R.id.list);
        resume(msg);   // back to the front: page one is asked again
        // The list's scroll listener is private, so it is read by reflection and called directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // With the first visible row at 2, five visible and seven in all, 2 + 5 = 7 reaches the
        // end, which asks for the next page.
        scroll.onScroll(list, 2, 5, 7);
        // Both pages must be in and the list enabled again before the last requested page is
        // checked.
        waitFor(() -> list.getAdapter().getCount() == 7 && list.isEnabled());
        assertEquals("2", server.lastParams("/getNewsListByPage").get("currentPage"));
    }

    /** Error path: the server no longer knows the message; it stays unread, the next one opens. */
    @Test
    public void aMessageTheServerDoesNotKnowIsRefusedAndStaysUnread() {
        MainActivity main = login();
        MyMsgActivity msg = openMessages(main);
        ListView list = msg.findViewById(R.id.list);
        synchronized (server) {
            // Removes message 7 from the server's data after the list has loaded, so the list
            // still shows a row the server no longer knows.
            news().removeIf(news -> ((JSONObject) news).getIntValue("newsId") == 7);   // the top row
        }
        clickRow(list, 0);
        waitForToast("获取消息失败");
        settle();
        // The latest dialog holds no message title, so no detail opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.msgtt));
        assertEquals(View.VISIBLE, dot(list, 0));
        // The stored unread count is still five after the refusal.
        assertEquals(5, PreferenceHelper.readInt(app, "user", "NewsCount", -1));

        // The next row still opens normally and loses its dot.
        clickRow(list, 1);
        assertEquals("班次调整通知", text(dialogWith(R.id.msgtt).getWindow().getDecorView(), R.id.msgtt));
        assertEquals(View.GONE, dot(list, 1));
    }

    /** The valid coupons, cash and discount shown as such, the one not yet begun greyed. */
    @Test
    public void couponsShowCashAndDiscountAndGreyTheDisabledOne() {
        MainActivity main = login();
        click(main.getWindow().getDecorView(), R.id.btn3);
        MyCouponActivity coupons = next(MyCouponActivity.class);
        ListView list = coupons.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 5);   // the seeded four and the one taken at login
        // Opened from the main menu, the coupon list is asked for without an amount, so no coupon
        // is checked against a price.
        assertFalse(server.lastParams("/getAllValidTickets").containsKey("money"));
        int green = Color.parseColor("#11AB78");
        int grey = Color.parseColor("#99A29F");

        View cash = row(list, 0);
        assertEquals("10元现金券", text(cash, R.id.express));
        assertEquals("现金券", text(cash, R.id.name));
        assertEquals("10.00", text(cash, R.id.moneytv));
        assertEquals(View.VISIBLE, cash.findViewById(R.id.icon_q).getVisibility());
        assertEquals(View.GONE, cash.findViewById(R.id.icon_zhe).getVisibility());
        // The validity runs from 10 days before today to 30 days after, in the app's
        // year-month-day format.
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        LocalDate today = LocalDate.now();
        assertEquals("有效期：" + today.minusDays(10).format(day) + "～" + today.plusDays(30).format(day),
                text(cash, R.id.time));
        assertEquals(green, colour(cash, R.id.moneytv));

        View discount = row(list, 2);
        assertEquals("折扣券", text(discount, R.id.name));
        // A discount coupon shows its rate in this form instead of a money amount.
        assertEquals("8.0", text(discount, R.id.moneytv));
        assertEquals(View.GONE, discount.findViewById(R.id.icon_q).getVisibility());
        assertEquals(View.VISIBLE, discount.findViewById(R.id.icon_zhe).getVisibility());

        View notBegun = row(list, 3);
        assertEquals("15元现金券", text(notBegun, R.id.express));
        // The coupon whose validity has not begun is drawn grey in both its amount and its name.
        assertEquals(grey, colour(notBegun, R.id.moneytv));
        assertEquals(grey, colour(notBegun, R.id.express));
        assertEquals("活动5元现金券", text(row(list, 4), R.id.express));
        // The coupon added at login is still green, so it can be used.
        assertEquals(green, colour(row(list, 4), R.id.express));
    }

    /** Phone and version shown; manual and terms pages, the call, the update check. */
    @Test
    public void helpShowsPhoneAndVersionOpensThePagesDialsAndChecksForUpdates() {
        // Setting the server's latest version to the installed one makes the update check report
        // nothing new.
        server.data().getJSONObject("latest").put("versionCode", 1);   // the installed version
        HelpActivity help = openHelp(login());
        View rows = help.getWindow().getDecorView();
        assertEquals("400-800-1234", text(rows, R.id.phone));
        assertEquals("1.0", text(rows, R.id.version));

        click(rows, R.id.r1);
        WebViewActivity manual = next(WebViewActivity.class);
        assertEquals("使用说明", text(manual.getWindow().getDecorView(), R.id.title));
        assertEquals(server.url() + "/page/manual.html", loaded(manual));
        click(rows, R.id.r2);
        WebViewActivity terms = next(WebViewActivity.class);
        assertEquals("法律条款", text(terms.getWindow().getDecorView(), R.id.title));
        assertEquals(server.url() + "/page/agreement.html", loaded(terms));

        click(rows, R.id.r3);
        // Pressing the phone row shows a dialog first; only its button starts the dial.
        Dialog call = dialogWith(R.id.call_dialog);
        click(call.getWindow().getDecorView(), R.id.call_dialog);
        assertFalse(call.isShowing());
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the help phone number as a tel: URI.
        assertEquals("tel:400-800-1234", dial.getDataString());

        click(rows, R.id.r5);
        waitForToast("当前已经是最新版本");
        // A higher version code on the server makes the next check offer an update.
        server.data().getJSONObject("latest").put("versionCode", 2);
        click(rows, R.id.r5);
        View update = dialogWith(R.id.sure_dialog).getWindow().getDecorView();
        assertEquals("检测到新版本(1.1)", text(update, R.id.title));
        assertEquals("描述:修复已知问题", text(update, R.id.tipcc));
        click(update, R.id.sure_dialog);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateVersionActivity.class.getName(), download.getComponent().getClassName());
        // The download screen is handed the APK link built from the server's address and the new
        // version.
        assertEquals(server.url() + "/download/xiaoba-1.1.apk", download.getStringExtra("apkUrl"));
    }

    /** Feedback from help refuses an empty text, sends the rest and closes with its thanks. */
    @Test
    public void feedbackRefusesAnEmptyTextAndSendsTheRest() {
        HelpActivity help = openHelp(login());
        click(help.getWindow().getDecorView(), R.id.r4);
        FeedBackActivity feedback = next(FeedBackActivity.class);
        // Text of spaces only is treated as empty.
        type(feedback, R.id.content, "  ");
        clickText(feedback, "提交");
        waitForToast("请输入您的意见或建议");
        settle();
        // No feedback request reached the server.
        assertNull(server.lastParams("/submitAdvice"));
        assertFalse(feedback.isFinishing());

        type(feedback, R.id.content, "希望增加夜间班次");
        clickText(feedback, "提交");
        waitForToast("感谢您的意见或建议，我们会加倍努力");
        assertTrue(feedback.isFinishing());
        assertEquals("希望增加夜间班次", server.lastParams("/submitAdvice").get("advice"));
        // The first stored feedback records the logged-in user's phone and the text.
        JSONObject advice = server.data().getJSONArray("advices").getJSONObject(0);
        assertEquals(PHONE, advice.getString("user"));
        assertEquals("希望增加夜间班次", advice.getString("advice"));
    }

    /** The contact phone screen (from the rental tab) refuses a wrong number, returns a right one. */
    @Test
    public void contactPhoneRefusesAWrongNumberAndReturnsARightOne() {
        MainActivity main = login();
        click(main.getWindow().getDecorView(), R.id.box2);
        settle();
        View zulin = main.getSupportFragmentManager().findFragmentByTag("zulin").getView();
        // The contact row in the rental tab opens the phone screen, filled with the user's own
        // number.
        click(zulin, R.id.phLayout);
        ContactPhone contact = next(ContactPhone.class);
        assertEquals(PHONE, text(contact.getWindow().getDecorView(), R.id.phoneE));
        // Ten digits are refused; the screen stays open.
        type(contact, R.id.phoneE, "1391234567");   // ten digits
        clickText(contact, "确定");
        waitForToast("号码错误");
        assertFalse(contact.isFinishing());

        type(contact, R.id.phoneE, "13912345678");
        clickText(contact, "确定");
        assertTrue(contact.isFinishing());
        // The accepted number goes back through the main activity to the rental fragment.
        returnResult(main, contact);
        assertEquals("13912345678", text(zulin, R.id.phone));
    }

    private JSONArray news() {
        // The first user's messages in the server's data, edited in place by the tests.
        return server.data().getJSONArray("users").getJSONObject(0).getJSONArray("news");
    }

    private MyMsgActivity openMessages(MainActivity main) {
        click(main.getWindow().getDecorView(), R.id.btn2);
        MyMsgActivity msg = next(MyMsgActivity.class);
        ListView list = msg.findViewById(R.id.list);
        // Waits for both pages to load and for the list to be enabled.
        waitFor(() -> list.getAdapter().getCount() == 7 && list.isEnabled());   // pages of five
        return msg;
    }

    private HelpActivity openHelp(MainActivity main) {
        click(main.getWindow().getDecorView(), R.id.btn4);
        // Help is opened from the fourth menu button.
        return next(HelpActivity.class);
    }

    /** Clicks a row of the list as a tap does, scrolling it into view first. */
    private void clickRow(ListView list, int position) {
        // Scrolls the row into view; until then it has no child view to click.
        list.setSelection(position);
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // Children are numbered from the first visible row, so the position is offset by it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static View row(ListView list, int position) {
        // Builds a new row from the adapter with no view to reuse, so it reflects the adapter's
        // data even for rows off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The visibility of the row's unread dot.
     */
    private static int dot(ListView list, int position) {
        return row(list, position).findViewById(R.id.red_circle).getVisibility();
    }

    private static int colour(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    private static int corner(ImageView image) {
        Drawable drawable = image.getDrawable();
        // The top-left pixel of the bitmap, or 0 while the image is not a bitmap; 0 never equals
        // an opaque colour, so a wait on it keeps going.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }

    private static String loaded(WebViewActivity page) {
        // The URL the page's web view was last asked to load.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The dialog shown last, once it is showing and holds the view. */
    private Dialog dialogWith(int id) {
        // The dialog must be showing and hold the view, since an earlier dialog may still be the
        // latest one when the wait starts.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }
}
