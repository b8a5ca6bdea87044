/*
 * Input checks by regular expression, plus money and date reformatting that return the input
 * unchanged when it cannot be parsed.
 */
package com.telrevan.bus.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StringUtils {

    public static boolean isEmpty(String text) {
        // Whitespace-only text counts as empty, so "   " gives true.
        return text == null || text.trim().length() == 0;
    }

    /**
     * 11位手机号码，以1开头
     */
    public static boolean isMobile(String text) {
        // matches needs the whole string to fit, so "13800138000" passes, while "1380013800" (ten
        // digits) and "+8613800138000" fail.
        return text != null && text.matches("1\\d{10}");
    }

    /**
     * 6位以上数字或字母
     */
    public static boolean isPsw(String text) {
        return text != null && text.matches("[0-9A-Za-z]{6,}");
    }

    /**
     * 昵称：1到10位中文、字母或数字
     */
    public static boolean isNick(String text) {
        return text != null && text.matches("[\\u4e00-\\u9fa5A-Za-z0-9]{1,10}");
    }

    /**
     * 保留两位小数，如 "30" 为 "30.00"；不是数字的原样返回
     */
    public static String formatMoney(String money) {
        try {
            // Rounds half up, so "12.345" becomes "12.35"; a null money throws inside the try and
            // is returned as null.
            return new BigDecimal(money.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (RuntimeException e) {
            return money;
        }
    }

    /**
     * 日期格式转换，如 "2026-12-18" 由 "yyyy-MM-dd" 转为 "yyyy年MM月dd日"；无法解析的原样返回
     */
    public static String StringPattern(String date, String fromPattern, String toPattern) {
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
        } catch (ParseException | RuntimeException e) {
            return date;
        }
    }
}
