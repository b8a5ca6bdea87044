/*
 * Fills in the rent and charter forms on MainActivity's tabs and checks what reaches the test
 * server and how each form resets after success. Each form is a fragment found by tag after
 * clicking its tab label. Pickers are CycleWheelView dialogs turned through pick, while the
 * contact phone and addresses come back from ContactPhone and InputAddressActivity through
 * returnResult. Dialogs are recognised by their text, and toasts are cleared after each check so
 * repeated refusals can be told apart.
 */
package com.telrevan.bus;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.activity.ContactPhone;
import com.telrevan.bus.activity.InputAddressActivity;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.WebViewActivity;
import com.telrevan.bus.widgets.CycleWheelView;
import com.telrevan.bus.widgets.ImageViewCheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Renting a car (tab 2), chartering a tour bus (tab 3), the contact phone, the pricing pages and the call. */
public class RentCharterTest extends AppTest {

    /** Car type, pickup place, start time, hours, cars, driver, phone, confirm, success, reset. */
    @Test
    public void rentsACar() {
        MainActivity main = login();
        View form = tab(main, "租车", "zulin");
        // box1 to box3 act as one group: after box3 then box2 only box2 is ticked, and clicking
        // box2 again keeps it ticked.
        click(form, R.id.box3);
        click(form, R.id.box2);
        click(form, R.id.box2);
        assertFalse(box(form, R.id.box1) || box(form, R.id.box3));
        assertTrue(box(form, R.id.box2));

        click(form, R.id.adrLayout);
        pick(wheel(R.id.cyc), 1, "合肥南站");
        assertEquals("合肥南站", text(form, R.id.adr));

        click(form, R.id.qzsjLayout);
        // Index 2 on the date wheel is three days ahead, so its first entry is tomorrow; index 9
        // on the hour wheel is 09:00.
        String day = LocalDate.now().plusDays(3).toString();
        pick(wheel(R.id.cyc1), 2, day);
        pick((CycleWheelView) ShadowDialog.getLatestDialog().findViewById(R.id.cyc2), 9, "09:00");
        assertEquals(day + " 09:00", text(form, R.id.qzsj));

        View hours = form.findViewById(R.id.choose1);
        View cars = form.findViewById(R.id.choose2);
        // Hours start at 4 and one jia makes 5; cars start at 1, where jian is refused, and ten
        // jia clicks stop at 9, so the car count is capped there.
        click(hours, R.id.jia);
        click(cars, R.id.jian);
        assertEquals("已经是最小值", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 10; i++) {
            click(cars, R.id.jia);
        }
        assertEquals("5", text(hours, R.id.cc));
        assertEquals("9", text(cars, R.id.cc));
        // The driver box starts ticked, so this click sends needDriver false.
        click(form, R.id.box);
        assertFalse(box(form, R.id.box));

        click(form, R.id.phLayout);
        ContactPhone contact = next(ContactPhone.class);
        // ContactPhone opens with the logged-in PHONE filled in.
        assertEquals(PHONE, text(contact.getWindow().getDecorView(), R.id.phoneE));
        type(contact, R.id.phoneE, "13912345678");
        clickText(contact, "确定");
        assertTrue(contact.isFinishing());
        // Passes the finished ContactPhone's result back to main, so the form can show the new
        // number.
        returnResult(main, contact);
        assertEquals("13912345678", text(form, R.id.phone));

        confirm(form);
        waitFor(() -> dialogShows("提交成功，客服稍后会与您联系"));
        Map<String, String> sent = server.lastParams("/rent/submit");
        assertEquals("6座豪华商务", sent.get("carType"));
        assertEquals("合肥南站", sent.get("rentPlace"));
        // The form's minute time gains :00 seconds when sent.
        assertEquals(day + " 09:00:00", sent.get("beginTime"));
        assertEquals("5", sent.get("hours"));
        assertEquals("9", sent.get("carQty"));
        assertEquals("false", sent.get("needDriver"));
        assertEquals("13912345678", sent.get("cellphone"));
        JSONObject saved = server.data().getJSONArray("rentRequests").getJSONObject(0);
        // The request is saved under the logged-in PHONE, not the typed contact number.
        assertEquals(PHONE, saved.getString("user"));

        // the form is back at its defaults, the phone kept
        assertTrue(box(form, R.id.box1) && box(form, R.id.box) && !box(form, R.id.box2));
        // Joining both texts checks the place and the time are empty in one assertion.
        assertEquals("", text(form, R.id.adr) + text(form, R.id.qzsj));
        assertEquals("4", text(hours, R.id.cc));
        assertEquals("1", text(cars, R.id.cc));
        assertEquals("13912345678", text(form, R.id.phone));
        Dialog success = ShadowDialog.getLatestDialog();
        click(success.getWindow().getDecorView(), R.id.cancel_dialog);
        assertFalse(success.isShowing());

        // a second request from the reset form sends the first car type
        click(form, R.id.adrLayout);
        pick(wheel(R.id.cyc), 0, "合肥站");
        click(form, R.id.qzsjLayout);
        pick(wheel(R.id.cyc1), 2, day);
        pick((CycleWheelView) ShadowDialog.getLatestDialog().findViewById(R.id.cyc2), 9, "09:00");
        confirm(form);
        waitFor(() -> server.data().getJSONArray("rentRequests").size() == 2);
        // The reset ticks box1 again, so the second request sends the group's first car type.
        assertEquals("4座高级轿车", server.lastParams("/rent/submit").get("carType"));
    }

    /** Places typed in InputAddressActivity, start and end times, bus type, phone, confirm, success. */
    @Test
    public void chartersATourBus() {
        MainActivity main = login();
        View form = tab(main, "包车", "baoche");
        enterAddress(main, form, R.id.startLayout, "黄山风景区");
        enterAddress(main, form, R.id.endLayout, "合肥市政务区");
        assertEquals("黄山风景区", text(form, R.id.start));
        assertEquals("合肥市政务区", text(form, R.id.end));

        String start = LocalDate.now().plusDays(2).toString();
        click(form, R.id.stLayout);
        // Index 1 is two days ahead, so the start is the day after tomorrow.
        pick(wheel(R.id.cyc1), 1, start);
        pick((CycleWheelView) ShadowDialog.getLatestDialog().findViewById(R.id.cyc2), 8, "08:00");
        assertEquals(start + " 08:00", text(form, R.id.st));

        // the end's days begin the day after the start
        String end = LocalDate.now().plusDays(3).toString();
        click(form, R.id.etLayout);
        pick(wheel(R.id.cyc1), 0, end);
        pick((CycleWheelView) ShadowDialog.getLatestDialog().findViewById(R.id.cyc2), 18, "18:00");
        assertEquals(end + " 18:00", text(form, R.id.et));

        click(form, R.id.typeLayout);
        pick(wheel(R.id.cyc), 1, "33座大巴");
        assertEquals("33座大巴", text(form, R.id.type));

        confirm(form);
        waitFor(() -> dialogShows("提交成功，客服稍后会与您联系"));
        Map<String, String> sent = server.lastParams("/travel/submit");
        assertEquals("黄山风景区", sent.get("from"));
        assertEquals("合肥市政务区", sent.get("to"));
        assertEquals(start + " 08:00:00", sent.get("setoffTime"));
        assertEquals(end + " 18:00:00", sent.get("backTime"));
        assertEquals("33座大巴", sent.get("busType"));
        assertEquals(PHONE, sent.get("cellphone"));
        assertEquals(1, server.data().getJSONArray("travelRequests").size());
        // Every place, time and bus-type field is cleared after success.
        for (int id : new int[]{R.id.start, R.id.end, R.id.st, R.id.et, R.id.type}) {
            assertEquals("", text(form, id));
        }
    }

    /** Each form's pricing page, and its call dialog dialing the phone saved at launch. */
    @Test
    public void opensPricingPagesAndCallsTheServiceLine() {
        // The service phone is set before login, since the call dialog dials the number saved at
        // launch.
        server.data().getJSONObject("common").put("servicePhone", "0551-65551234");
        MainActivity main = login();
        String[][] forms = {
                {"租车", "zulin", "租车计价规则及车型展示", "http://rental.example/common/rentIntroduce"},
                {"包车", "baoche", "旅游包车计价规则及车型展示", "http://bus-service.example/common/travelIntroduce"}};
        // Each row holds the tab label, fragment tag, page title and expected URL.
        for (String[] f : forms) {
            View form = tab(main, f[0], f[1]);
            click(form, R.id.scan);
            WebViewActivity page = next(WebViewActivity.class);
            assertEquals(f[2], text(page.getWindow().getDecorView(), R.id.title));
            assertEquals(f[3], shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

            click(form, R.id.call);
            Dialog call = ShadowDialog.getLatestDialog();
            assertTrue(dialogShows("呼叫客服"));
            click(call.getWindow().getDecorView(), R.id.call_dialog);
            assertFalse(call.isShowing());
            // The call button starts ACTION_DIAL with a tel: URI rather than placing the call.
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:0551-65551234", dial.getDataString());
        }
    }

    /** Refusals: a form submitted incomplete, a wrong contact number, an end time before a start, an empty address. */
    @Test
    public void refusesIncompleteForms() {
        MainActivity main = login();
        View rent = tab(main, "租车", "zulin");
        // An empty form is refused, and so is one with only a place chosen; neither opens the
        // confirm dialog.
        click(rent, R.id.submit);
        toasted("信息不完整，请核对");
        click(rent, R.id.adrLayout);
        pick(wheel(R.id.cyc), 0, "合肥站");
        click(rent, R.id.submit);
        toasted("信息不完整，请核对");
        assertFalse(dialogShows("是否提交需求？"));

        click(rent, R.id.phLayout);
        ContactPhone contact = next(ContactPhone.class);
        // Ten digits, eleven digits not starting with 1, and empty input are each refused while
        // the screen stays open.
        for (String wrong : new String[]{"1391234567", "23912345678", ""}) {
            type(contact, R.id.phoneE, wrong);
            clickText(contact, "确定");
            toasted("号码错误");
            assertFalse(contact.isFinishing());
        }
        // 返回 leaves without a new number, so the form keeps PHONE.
        clickText(contact, "返回");
        returnResult(main, contact);
        assertEquals(PHONE, text(rent, R.id.phone));

        View charter = tab(main, "包车", "baoche");
        // The end time cannot be picked before a start time, and no wheel opens.
        click(charter, R.id.etLayout);
        toasted("请选择起始时间");
        assertFalse(wheelShown(R.id.cyc1));

        click(charter, R.id.startLayout);
        InputAddressActivity input = next(InputAddressActivity.class);
        // A blank-only address counts as empty.
        type(input, R.id.adrE, "  ");
        clickText(input, "确定");
        toasted("地址不能为空");
        assertFalse(input.isFinishing());
        clickText(input, "返回");
        returnResult(main, input);
        assertEquals("", text(charter, R.id.start));

        enterAddress(main, charter, R.id.endLayout, "合肥市政务区");
        click(charter, R.id.submit);
        toasted("信息不完整，请核对");
        settle();
        // No refusal in this test reaches either submit endpoint.
        assertNull(server.lastParams("/rent/submit"));
        assertNull(server.lastParams("/travel/submit"));
    }

    /** Switches to a tab by its word and returns its fragment's view, checked to be the one shown. */
    private View tab(MainActivity main, String word, String tag) {
        clickText(main, word);
        settle();
        // The fragment is looked up by tag, and isShown confirms the tab click brought it on
        // screen.
        View form = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        assertTrue(form.isShown());
        return form;
    }

    /** Checks the latest toast and clears the toasts, so a repeated refusal is seen afresh. */
    private static void toasted(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    private static boolean box(View form, int id) {
        return ((ImageViewCheckBox) form.findViewById(id)).isChecked();
    }

    /** Types an address in InputAddressActivity opened from the row, and hands it back to the form. */
    private void enterAddress(MainActivity main, View form, int row, String address) {
        click(form, row);
        InputAddressActivity input = next(InputAddressActivity.class);
        type(input, R.id.adrE, address);
        clickText(input, "确定");
        assertTrue(input.isFinishing());
        returnResult(main, input);
    }

    /** Waits for the wheel dialog holding this wheel. */
    private CycleWheelView wheel(int id) {
        waitFor(() -> wheelShown(id));
        return (CycleWheelView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static boolean wheelShown(int id) {
        // A dialog counts as holding the wheel when it shows 确定 and contains that wheel's id.
        return dialogShows("确定") && ShadowDialog.getLatestDialog().findViewById(id) != null;
    }

    /** Turns a wheel to a label, checks it, and confirms the dialog once the last wheel is set. */
    private void pick(CycleWheelView wheel, int index, String label) {
        wheel.setSelection(index);
        settle();
        assertEquals(label, wheel.getSelectLabel());
        // cyc1 is the date wheel sharing its dialog with the hour wheel cyc2, so the dialog is
        // confirmed only after cyc2 or a single wheel.
        if (wheel.getId() != R.id.cyc1) {
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.sure_dialog);
            settle();
        }
    }

    /** Submits the form and answers 确定 in the confirm dialog. */
    private void confirm(View form) {
        click(form, R.id.submit);
        assertTrue(dialogShows("是否提交需求？"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.sure_dialog);
    }

    private static boolean dialogShows(String word) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns false before any dialog has been shown, when getLatestDialog gives null.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), word);
    }
}
