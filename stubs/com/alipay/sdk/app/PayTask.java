// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): the blocking pay call. No payment
// is ever made here: every order comes back unpaid, as when the user cancels in the cashier
// (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class PayTask {
    public PayTask(Activity activity) {
    }

    /** Runs the pay flow for a signed order string; call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Always answers 6001 (cancelled), unlike the Alipay SDK, which runs the real cashier.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成：已取消");
        return result;
    }
}
