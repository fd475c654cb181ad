/*
 * Receives WeChat SDK callbacks for payment results and forwards each one as a map through
 * ReminderScheduler.INSTANCE.deliver. An intent the SDK cannot handle yields a synthetic result
 * with errCode -1 and a message saying the payment result was not recognized.
 */
package com.brateno.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import app.channel.ReminderScheduler;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        handlePayIntent(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        setIntent(intent);
        handlePayIntent(intent);
    }

    public final void handlePayIntent(Intent intent) {
        // The API object is created on every call, with a null app id.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, null);
        boolean handled = wxapi.handleIntent(intent, this);
        // No callback follows an unhandled intent, so the failure is delivered and the activity
        // closed here.
        if (!handled) {
            Map<String, Object> data = MapsKt.mapOf(
                new Pair("errCode", -1),
                new Pair("errStr", "无法识别微信支付返回结果")
            );
            ReminderScheduler.INSTANCE.deliver(data);
            finish();
        }
    }

    /**
     * Requests are ignored and, unlike responses, do not close the activity.
     */
    @Override public void onReq(BaseReq baseReq) {}

    @Override public void onResp(BaseResp baseResp) {
        // Only responses whose type is 5 are forwarded, carrying errCode, errStr and transaction.
        // A null response or any other type just closes the activity.
        if (baseResp != null && baseResp.getType() == 5) {
            Map<String, Object> data = MapsKt.mapOf(
                new Pair("errCode", baseResp.errCode),
                new Pair("errStr", baseResp.errStr),
                new Pair("transaction", baseResp.transaction)
            );
            ReminderScheduler.INSTANCE.deliver(data);
        }
        finish();
    }
}
