/*
 * Drives the main screen end to end under Robolectric. Each test may first edit the server's JSON
 * data or the shadow LocationManager, then logs in and polls with waitFor until asynchronous
 * answers reach the views before it asserts. The map is checked through the Baidu map stub's
 * private fields, read by reflection: centre gives the camera target, and overlays must hold
 * exactly one polygon whose corners are compared, as strings, with the rectangle that area builds.
 * City and place screens are driven by clicks, and their results go back to MainActivity through
 * returnResult before the main screen is checked again.
 */
package com.telrevan.bus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.telrevan.bus.activity.AdressActivity;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.MyCouponActivity;
import com.telrevan.bus.activity.SeacherActivity;
import com.telrevan.bus.activity.StartActivity;
import com.telrevan.bus.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the start city, locating the user, the start and end places. */
public class RideTest extends AppTest {

    @Test
    public void mainScreenShowsFirstCityDotsCouponTabsAndDrawer() throws Exception {
        MainActivity main = login();
        // The city label fills in after the server answers, so it is polled rather than read once.
        waitFor(() -> "合肥".equals(text(main.getWindow().getDecorView(), R.id.city)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.red_circle).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.red_circle2).getVisibility());
        // readInt gives 0 for a key that was never written, so 5 also proves the count was saved.
        assertEquals(5, PreferenceHelper.readInt(app, "user", "NewsCount", 0));

        // the activity coupon was given once: its dialog leads to my coupons
        assertTrue(server.data().getJSONArray("users").getJSONObject(0).getBooleanValue("activityTaken"));
        // shownDialog waits for a showing dialog whose sure_dialog view reads 去查看. Clicking that
        // view must both dismiss the dialog and start MyCouponActivity, which next takes.
        Dialog coupon = shownDialog(R.id.sure_dialog, "去查看");
        coupon.findViewById(R.id.sure_dialog).performClick();
        assertFalse(coupon.isShowing());
        next(MyCouponActivity.class);

        // the three tabs switch the fragments; the city row only belongs to the first
        click(main.getWindow().getDecorView(), R.id.box2);
        // Fragment switches land after the click, so the hidden states are polled. Box 2 shows
        // zulin and hides the other two.
        waitFor(() -> fragment(main, "zhuanche").isHidden() && !fragment(main, "zulin").isHidden());
        assertTrue(fragment(main, "baoche").isHidden());
        // INVISIBLE rather than GONE, so the city row keeps its space while hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cityLayout).getVisibility());
        click(main.getWindow().getDecorView(), R.id.box3);
        waitFor(() -> fragment(main, "zulin").isHidden() && !fragment(main, "baoche").isHidden());
        click(main.getWindow().getDecorView(), R.id.box1);
        waitFor(() -> !fragment(main, "zhuanche").isHidden() && fragment(main, "baoche").isHidden());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cityLayout).getVisibility());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawLayout);
        click(main.getWindow().getDecorView(), R.id.menu);
        // isDrawerOpen turns true only once the slide has settled. With no frames drawn here, each
        // poll drives the slide a step by calling computeScroll.
        waitFor(() -> {
            drawer.computeScroll();   // what each drawn frame does while the drawer slides
            return drawer.isDrawerOpen(Gravity.START);
        });
    }

    @Test
    public void chosenStartCityIsShownAndItsAreaDrawn() throws Exception {
        MainActivity main = login();
        View zv = zhuanche(main);
        waitFor(() -> "合肥市蜀山区东流路100号".equals(text(zv, R.id.starttv)));
        // area takes longitude then latitude. This rectangle spans 0.1 degrees each way, from
        // latitude 31.7706, longitude 117.1772 to 31.8706, 117.2772.
        assertEquals(area(117.1772, 31.7706, 117.2772, 31.8706), drawnArea(zv));

        click(main.getWindow().getDecorView(), R.id.cityLayout);
        AdressActivity cities = next(AdressActivity.class);
        // getChildCount counts the rows laid out, 7 here, unlike placeCount, which counts adapter
        // items.
        waitFor(() -> ((RecyclerView) cities.findViewById(R.id.list)).getChildCount() == 7);
        clickText(cities, "芜湖");
        // Picking a city finishes AdressActivity at once. returnResult then hands its result to
        // main, which relabels the city and redraws the polygon.
        assertTrue(cities.isFinishing());
        returnResult(main, cities);
        assertEquals("芜湖", text(main.getWindow().getDecorView(), R.id.city));
        assertEquals(area(118.3829, 31.3025, 118.4829, 31.4025), drawnArea(zv));
        // the map centres on the city and shows the nearest address inside its area
        waitFor(() -> "芜湖市鸠江区银湖北路".equals(text(zv, R.id.starttv)));
        // The centre is the middle of the drawn area: (31.3025 + 31.4025) / 2 = 31.3525 and
        // (118.3829 + 118.4829) / 2 = 118.4329.
        assertEquals(new LatLng(31.3525, 118.4329).toString(), centre(zv).toString());
    }

    @Test
    public void fixInsideAreaPicksCityAndLocateRecentres() throws Exception {
        // The LocationClient stub reports the GPS provider's last known location, so the fix is
        // set before anything starts locating.
        locate(31.76, 116.52);   // 六安汽车站
        // Logs in by hand rather than through login(), so the main activity can be taken and
        // settled while the server object's monitor is held.
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        settle();
        type(start, R.id.phoneE, PHONE);
        type(start, R.id.mmE, PASSWORD);
        clickText(start, "登录");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity main;
        synchronized (server) {   // the server answers slower than the fix comes
            main = next(MainActivity.class);
            settle();
        }
        View zv = zhuanche(main);
        waitFor(() -> "六安".equals(text(main.getWindow().getDecorView(), R.id.city)));
        // The fix lies inside this area, because 116.4578 < 116.52 < 116.5578 and 31.7029 < 31.76
        // < 31.8029, so the city comes from the fix.
        assertEquals(area(116.4578, 31.7029, 116.5578, 31.8029), drawnArea(zv));
        waitFor(() -> "六安市金安区梅山南路".equals(text(zv, R.id.starttv)));   // the city's centre

        // The locate button centres on the fix itself, 31.76, 116.52, not on the area's middle,
        // 31.7529, 116.5078, and the start address follows the fix.
        click(zv, R.id.btnLocate);
        waitFor(() -> "六安市金安区皖西路".equals(text(zv, R.id.starttv)));
        assertEquals(new LatLng(31.76, 116.52).toString(), centre(zv).toString());
    }

    @Test
    public void fixOutsideEveryAreaLeadsToCityListAndARouteWithoutRides() throws Exception {
        // Marking the coupon as taken and every message as read before login removes both the
        // coupon dialog and the red dots, which leaves the city tip as the dialog to find.
        JSONObject user = server.data().getJSONArray("users").getJSONObject(0);
        user.put("activityTaken", true);
        for (int i = 0; i < user.getJSONArray("news").size(); i++) {
            user.getJSONArray("news").getJSONObject(i).put("hasRead", true);
        }
        // This fix falls outside every area these tests draw, so no city can be chosen from it.
        locate(39.915, 116.404);
        MainActivity main = login();
        Dialog tip = shownDialog(R.id.sure_dialog_ci, "选择城市");
        assertEquals("无法为您匹配出发位置，请选择", text(tip.getWindow().getDecorView(), R.id.tipscc));
        assertEquals("请选择", text(main.getWindow().getDecorView(), R.id.city));
        // no unread message and no new coupon: no dots, no coupon dialog
        assertEquals(View.GONE, main.findViewById(R.id.red_circle).getVisibility());
        // shownDialogOrNull does not wait, so this only checks that no coupon dialog is showing at
        // this moment.
        assertNull(shownDialogOrNull(R.id.sure_dialog, "去查看"));

        tip.findViewById(R.id.sure_dialog_ci).performClick();
        AdressActivity cities = next(AdressActivity.class);
        waitFor(() -> ((RecyclerView) cities.findViewById(R.id.list)).getChildCount() == 7);
        clickText(cities, "淮南");
        returnResult(main, cities);
        assertFalse(tip.isShowing());
        assertEquals("淮南", text(main.getWindow().getDecorView(), R.id.city));
        View zv = zhuanche(main);
        assertEquals(area(116.9498, 32.5755, 117.0498, 32.6755), drawnArea(zv));

        // 淮南-合肥 offers neither 拼车 nor 包车: no buttons, the marker offers the service line
        waitFor(() -> "淮南市田家庵区".equals(text(zv, R.id.starttv)));
        click(zv, R.id.endtv);
        SeacherActivity end = next(SeacherActivity.class);
        waitFor(() -> placeCount(end) == 3);
        clickText(end, "合肥站");
        returnResult(main, end);
        // The marker text is polled by its prefix, then compared whole, including the line break
        // before the phone line.
        waitFor(() -> text(zv, R.id.makertv1).startsWith("暂无班次"));
        assertEquals("暂无班次\n点击咨询400-800-1234", text(zv, R.id.makertv1));
        assertEquals(View.GONE, zv.findViewById(R.id.orderBtn).getVisibility());
    }

    /** Locating with the GPS off: its own dialog (not the login's loading one) leads to the settings. */
    @Test
    public void gpsOffShowsItsDialogLeadingToLocationSettings() {
        // With the GPS provider off before login, locating fails at the first attempt.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        login();
        assertEquals("请打开GPS并授权", ShadowToast.getTextOfLatestToast());
        Dialog gps = shownDialog(R.id.sure_dialog, "去设置");
        // getShownDialogs keeps dismissed dialogs too, so this counts every loading dialog shown
        // since the test began. More than 1 means the GPS failure showed it again.
        int loading = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            loading += dialog.findViewById(R.id.dialog_view) != null ? 1 : 0;
        }
        assertEquals("the login's loading dialog shown again", 1, loading);
        // Clears the MainActivity start left by login, so the next started activity read below is
        // the settings one.
        shadowOf(app).clearNextStartedActivities();
        gps.findViewById(R.id.sure_dialog).performClick();
        assertFalse(gps.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void startAndEndPlacesBringPricesAndOptions() throws Exception {
        MainActivity main = login();
        View zv = zhuanche(main);
        waitFor(() -> "合肥市蜀山区东流路100号".equals(text(zv, R.id.starttv)));

        // the start: the city's places, then a keyword search
        click(zv, R.id.starttv);
        SeacherActivity search = next(SeacherActivity.class);
        waitFor(() -> placeCount(search) == 3);
        assertEquals("合肥", text(search.getWindow().getDecorView(), R.id.title));
        // s1 opens the keyword field. Each typed keyword replaces the list, which is polled until
        // it narrows to one place.
        click(search.getWindow().getDecorView(), R.id.s1);
        type(search, R.id.sc, "南站");
        waitFor(() -> placeCount(search) == 1);
        clickText(search, "合肥南站");
        // A place outside the city's area is refused with a toast and the search stays open. 三孝口
        // below is accepted and closes it.
        assertEquals("不在服务范围内，请重新选择", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        type(search, R.id.sc, "三孝");
        waitFor(() -> placeCount(search) == 1);
        clickText(search, "三孝口");
        assertTrue(search.isFinishing());
        returnResult(main, search);
        assertEquals("合肥市庐阳区长江中路", text(zv, R.id.starttv));
        settle();
        // The new centre, 31.86, 117.265, lies inside the Hefei area drawn earlier: latitude
        // between 31.7706 and 31.8706, longitude between 117.1772 and 117.2772.
        assertEquals(new LatLng(31.86, 117.265).toString(), centre(zv).toString());
        assertEquals(View.GONE, zv.findViewById(R.id.orderBtn).getVisibility());

        // the end: the first city the routes reach, its places, then the route's prices
        click(zv, R.id.endtv);
        SeacherActivity end = next(SeacherActivity.class);
        waitFor(() -> placeCount(end) == 2);
        // The end search opens on the first city the routes reach, with its two places.
        assertEquals("六安", text(end.getWindow().getDecorView(), R.id.title));
        clickText(end, "六安汽车站");
        returnResult(main, end);
        assertEquals("六安汽车站", text(zv, R.id.endtv));
        // Prices arrive with the route query, so the first one is polled. lastParams then shows
        // that the query was made with city ids 1 and 2.
        waitFor(() -> "30.00元/人".equals(text(zv, R.id.pinprice)));
        assertEquals("200.00元起/辆", text(zv, R.id.baoprice));
        assertEquals(View.VISIBLE, zv.findViewById(R.id.orderBtn).getVisibility());
        assertEquals(View.VISIBLE, zv.findViewById(R.id.pinLayout).getVisibility());
        assertEquals(View.VISIBLE, zv.findViewById(R.id.baoLayout).getVisibility());
        assertEquals("1", server.lastParams("/order/getBasicInfoByFromAndToCity").get("fromCityId"));
        assertEquals("2", server.lastParams("/order/getBasicInfoByFromAndToCity").get("toCityId"));
    }

    // Error path: with no route open, the main screen and the place search show no
    // city and go on; text typed in the search looks for nothing.
    @Test
    public void noRouteOpenLeavesTheScreensWithoutACity() {
        // Emptying routes before login leaves no city to show or to search in.
        server.data().put("routes", new JSONArray());
        MainActivity main = login();
        click(zhuanche(main), R.id.starttv);
        SeacherActivity search = next(SeacherActivity.class);
        settle();
        // Unlike the out-of-area case, which shows 请选择, the label stays empty here.
        assertEquals("", text(main.getWindow().getDecorView(), R.id.city));
        click(search.getWindow().getDecorView(), R.id.s1);
        type(search, R.id.sc, "南站");
        settle();
        // The typed keyword finds nothing: the list stays at 0 items and the search stays open.
        assertEquals(0, placeCount(search));
        assertFalse(search.isFinishing());
    }

    // ---- helpers ----

    private void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // simulateLocation sets the GPS provider's last known location, which the LocationClient
        // stub reads on each report. The accuracy of 10 becomes the BDLocation radius.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * findFragmentByTag gives null when no fragment has that tag, so callers then fail with a
     * NullPointerException.
     */
    private static Fragment fragment(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View zhuanche(MainActivity main) {
        return fragment(main, "zhuanche").getView();
    }

    /**
     * Counts adapter items, including any not laid out, so the count does not depend on what has
     * been drawn.
     */
    private static int placeCount(SeacherActivity search) {
        return ((RecyclerView) search.findViewById(R.id.list1)).getAdapter().getItemCount();
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, and throws
     * NoSuchFieldException for a missing name. setAccessible lets private stub fields be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static BaiduMap map(View zv) {
        return ((MapView) zv.findViewById(R.id.map)).getMap();
    }

    private static LatLng centre(View zv) throws Exception {
        // The stub's animateMapStatus moves centre at once, so this reads the latest target
        // without waiting for the camera.
        return (LatLng) field(map(zv), "centre");
    }

    /** The corners of the single polygon the map shows. */
    private static String drawnArea(View zv) throws Exception {
        List<?> overlays = (List<?>) field(map(zv), "overlays");
        // Exactly one overlay is expected, the city area, so a marker or second polygon added
        // through addOverlay fails here.
        assertEquals(1, overlays.size());
        return field(overlays.get(0), "points").toString();
    }

    /**
     * x is longitude and y is latitude. Corners run (y1,x1), (y1,x2), (y2,x2), (y2,x1), so
     * area(1,2,3,4) gives LatLng(2,1), (2,3), (4,3), (4,1), compared through toString.
     */
    private static String area(double x1, double y1, double x2, double y2) {
        List<LatLng> points = new ArrayList<>();
        points.add(new LatLng(y1, x1));
        points.add(new LatLng(y1, x2));
        points.add(new LatLng(y2, x2));
        points.add(new LatLng(y2, x1));
        return points.toString();
    }

    private Dialog shownDialog(int id, String word) {
        // Waits for a match, then searches again and returns the first match found.
        waitFor(() -> shownDialogOrNull(id, word) != null);
        return shownDialogOrNull(id, word);
    }

    /** The showing dialog whose view of that id shows the word. */
    private static Dialog shownDialogOrNull(int id, String word) {
        // getShownDialogs also keeps dismissed dialogs, hence the isShowing check. The first match
        // in the list wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.findViewById(id);
            if (dialog.isShowing() && view instanceof TextView && word.equals(((TextView) view).getText().toString())) {
                return dialog;
            }
        }
        return null;
    }
}
