/*
 * PayMain calls only the PayResult overload.
 */
package com.telrevan.bus.util.alipay;

/**
 * 支付宝支付结果回调
 */
public interface PayResultCallback {
    void call(int flag, Object obj);

    void call(PayResult payResult);
}
