/*
 * Serializable refund record linking a refund number to an order serial. The paid and refunded
 * amounts are strings returned unchanged, without the StringUtils.formatMoney step some order
 * beans apply.
 */
package com.telrevan.bus.bean;

import java.io.Serializable;

public class RefundInfoEntity implements Serializable {
    /**
     * Both identifiers are longs and stay 0 until their setters are called.
     */
    private long refundNo;
    private long orderSerial;
    private String paidMoney;
    private String refundMoney;


    public long getOrderSerial() {
        return orderSerial;
    }

    public String getPaidMoney() {
        return paidMoney;
    }

    public String getRefundMoney() {
        return refundMoney;
    }

    public long getRefundNo() {
        return refundNo;
    }

    public void setOrderSerial(long orderSerial) {
        this.orderSerial = orderSerial;
    }

    public void setPaidMoney(String paidMoney) {
        this.paidMoney = paidMoney;
    }

    public void setRefundMoney(String refundMoney) {
        this.refundMoney = refundMoney;
    }

    public void setRefundNo(long refundNo) {
        this.refundNo = refundNo;
    }
}
