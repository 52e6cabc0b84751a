// Plain stand-in (not rebuilt) for Alipay's PayTask (com.alipay.sdk.app): billing, so it always answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** Answers resultStatus "6001" (not paid), unless a test has set another status. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = testResultStatus != null ? testResultStatus : "6001";
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "6001".equals(status) ? "未支付" : "");
        result.put("result", "");
        return result;
    }

    /** For tests only (the app never calls it): the status payV2 answers; null restores "6001". */
    public static void setResultStatusForTest(String status) {
        testResultStatus = status;
    }
}
