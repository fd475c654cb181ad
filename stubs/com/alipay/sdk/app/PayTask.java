// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): the blocking pay call. No payment
// is ever made here: every order comes back unpaid, as when the user cancels in the cashier
// (resultStatus 6001). Only a test's own call to answerForTest may set another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class PayTask {
    private static volatile Map<String, String> testAnswer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer every later payV2 gives; null restores "user cancelled". */
    public static void answerForTest(Map<String, String> answer) {
        testAnswer = answer;
    }

    /** Runs the pay flow for a signed order string; call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = testAnswer;
        if (answer != null) return new HashMap<>(answer);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
