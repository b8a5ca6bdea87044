/*
 * Keeps only the resultStatus entry of the map from payV2; a missing entry leaves null.
 */
package com.telrevan.bus.util.alipay;

import java.util.Map;

/**
 * 支付宝 PayTask 返回的结果
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> result) {
        resultStatus = result.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
