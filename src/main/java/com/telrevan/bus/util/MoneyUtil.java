/*
 * Computes a coupon's saving as a two-decimal string: CASH coupons give their fixed cash value,
 * and others give (1 − discount) × money.
 */
package com.telrevan.bus.util;

import com.telrevan.bus.bean.CouponEntity;

import java.math.BigDecimal;

public class MoneyUtil {
    public static BigDecimal getBig(String str) {
        return new BigDecimal(str);
    }

    /**
     * 优惠金额
     */
    public static String getYH(BigDecimal money, CouponEntity entity) {
        BigDecimal result = null;
        if (entity.getType().equals("CASH")) {
            result = getBig(entity.getCash());
        } else {
            result = new BigDecimal(1.0).subtract(getBig(entity.getDiscount())).multiply(money);
        }
        // Truncated to two places, so 1.239 becomes 1.23; anything below 0.01 returns 0.00.
        BigDecimal temp = result.setScale(2, BigDecimal.ROUND_DOWN);
        if (temp.floatValue() < 0.01f) {
            return "0.00";
        }
        return temp.toPlainString();
    }
}
