/*
 * Builds an order string from the order number and amount and runs Alipay's blocking PayTask.payV2
 * on a new background thread. The result map is wrapped and handed to the callback on the same
 * activity's UI thread.
 */
package com.telrevan.bus.util.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：在子线程调用 PayTask，结果回到主线程
 */
public class PayMain {
    private Activity activity;
    private PayResultCallback callback;

    public PayMain(Activity activity, PayResultCallback callback, String token) {
        this.activity = activity;
        this.callback = callback;
    }

    public void Pay(String money, String orderSn) {
        final String orderInfo = "out_trade_no=" + orderSn + "&total_amount=" + money;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow ends, so it must stay off the main thread.
                final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.call(new PayResult(result));
                    }
                });
            }
        }).start();
    }
}
