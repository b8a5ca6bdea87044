// Stand-in for Alipay's SDK (not the real SDK): no billing. payV2 answers at once with resultStatus
// taken from the static field resultStatus: "6001" (user cancelled) unless a test sets it, e.g. to
// "9000" (paid). Call it off the main thread, as with the real SDK.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The status every payment answers with; tests may set it ("9000" paid, "6001" cancelled). */
    public static String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = resultStatus;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "用户取消" : "");
        return result;
    }
}
