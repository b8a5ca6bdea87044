/*
 * Holds shared string keys and builds the date and timetable labels used by the picker dialogs.
 * Dates are yyyy-MM-dd strings, and 今天, 明天 and 后天 stand for today, tomorrow and the day after:
 * getDate turns the word into a date and getFriendlyDate does the reverse. BanciEntity trips carry
 * a time of the form date, space, clock time. getTimeKeys and getHours(list, seats) group the
 * trips into per-day keys and hour labels with a seat count, while getTimes groups them by raw
 * date into TimeEntity lists.
 */
package com.telrevan.bus.util;

import android.text.TextUtils;

import com.telrevan.bus.bean.BanciEntity;
import com.telrevan.bus.bean.TimeEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class Constant {
    public static final String moneyCode = "¥";
    public static final String UserFile = "user";
    public static final String CommomFile = "CommomFile";
    public static final String CellPhone = "cellphone";
    public static final String HeadImg = "headimg";
    public static final String NickName = "nick";
    public static final String Password = "password";
    public static final String Token = "token";
    public static final String ApkFile = "ApkFile";
    public static final String Pay = "Pay";
    public static final String KeFuNumber = "KeFuNumber";
    public static final String NewsCount = "NewsCount";
    public static final String DefaultWay = "DefaultWay";
    public static final String IgnoreVersion = "IgnoreVersion";
    public static final String AgreementUrl = "agreementUrl";
    public static final String SoftManualUrl = "softManualUrl";

    /**
     * 获取需要显示的时间(今天,明天,后天)
     */
    public static String getDate(String mDate) {
        String val = "";
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(now.getTime());
        // Adding to the same Calendar twice yields tomorrow and then the day after; add carries
        // over month and year ends.
        now.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrow = sdf.format(now.getTime());

        now.add(Calendar.DAY_OF_YEAR, 1);
        String dayafter = sdf.format(now.getTime());

        // Any other input, such as an already formatted date, passes through unchanged; a null
        // mDate throws at equals.
        val = mDate;

        if (mDate.equals("今天")) {
            val = today;
        } else if (mDate.equals("明天")) {
            val = tomorrow;
        } else if (mDate.equals("后天")) {
            val = dayafter;
        }
        return val;
    }

    /**
     * 获取输入框需要显示日期集合
     */
    public static List<String> getDays(String mDate1) {
        List<String> list = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        String mDate = mDate1;
        // Empty or null input falls back to today's date.
        if (TextUtils.isEmpty(mDate1)) {
            mDate = sdf.format(now.getTime());
        }
        try {
            // If parsing fails, the Calendar keeps the current time, so the list is built from
            // now.
            now.setTime(sdf.parse(mDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The list begins the day after the start: for start day D it holds D+1 through D+7, never
        // D itself.
        for (int c = 0; c < 7; c++) {
            now.add(Calendar.DATE, 1);
            list.add(sdf.format(now.getTime()));
        }
        return list;
    }

    /**
     * Matches only today, tomorrow and the day after; every other date comes back as is.
     */
    private static String getFriendlyDate(String mDate) {
        String val = "";
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(now.getTime());
        now.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrow = sdf.format(now.getTime());

        now.add(Calendar.DAY_OF_YEAR, 1);
        String dayafter = sdf.format(now.getTime());

        val = mDate;

        if (mDate.equals(today)) {
            val = "今天";
        } else if (mDate.equals(tomorrow)) {
            val = "明天";
        } else if (mDate.equals(dayafter)) {
            val = "后天";
        }
        return val;
    }

    /**
     * 小时和剩余座位数
     */
    public static HashMap<String, List<String>> getHours(List<BanciEntity> mList, int seats) {
        HashMap<String, List<String>> mMap = new HashMap<String, List<String>>();
        for (int i = 0; i < mList.size(); i++) {
            int num = mList.get(i).getQty();
            // Integer division: qty 9 with seats 4 gives 2, and seats 0 throws
            // ArithmeticException.
            int xia = num/seats;

            // Expects one space between date and clock time; with none, time[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] time = mList.get(i).getTime().split(" ");
            if (mMap.containsKey(getFriendlyDate(time[0]))) {
                // Labels look like "08:30 (2)", the format showTimeZhuancheDialog parses back; the
                // keys are friendly dates, matching getTimeKeys.
                mMap.get(getFriendlyDate(time[0])).add(time[1]+" ("+xia+")");
            } else {
                List<String> templist = new ArrayList<>();
                templist.add(time[1]+" ("+xia+")");
                mMap.put(getFriendlyDate(time[0]), templist);
            }
        }
        return mMap;
    }

    public static List<String> getHours() {
        List<String> kList = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            // %02d pads to two digits, giving 24 labels from 00:00 to 23:00.
            kList.add(String.format("%02d", i) + ":00");
        }
        return kList;
    }

    /**
     * 获取key
     */
    public static List<String> getTimeKeys(List<BanciEntity> mList) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            String[] time = mList.get(i).getTime().split(" ");
            // A list with indexOf keeps first-seen order without duplicates, which a HashMap key
            // set would not guarantee.
            if (keys.indexOf(getFriendlyDate(time[0])) == -1) {
                keys.add(getFriendlyDate(time[0]));
            }
        }
        return keys;
    }

    public static HashMap<String, List<TimeEntity>> getTimes(List<BanciEntity> mList) {
        HashMap<String, List<TimeEntity>> mMap = new HashMap<String, List<TimeEntity>>();
        for (int i = 0; i < mList.size(); i++) {
            String[] time = mList.get(i).getTime().split(" ");
            // Keyed by raw date rather than friendly label, so for the next three days its keys
            // differ from getTimeKeys.
            if (mMap.containsKey(time[0])) {
                mMap.get(time[0]).add(new TimeEntity(time[1], mList.get(i).getQty()));
            } else {
                List<TimeEntity> templist = new ArrayList<>();
                templist.add(new TimeEntity(time[1], mList.get(i).getQty()));
                mMap.put(time[0], templist);
            }
        }
        return mMap;
    }
}
