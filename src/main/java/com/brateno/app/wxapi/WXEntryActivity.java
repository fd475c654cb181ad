/*
 * Receives WeChat SDK callbacks for the login flow. Each intent, on creation or redelivery, goes
 * to the SDK with this activity as handler, and the SDK then calls onReq or onResp, both of which
 * finish the activity. An auth response is acted on only when its state equals
 * WechatLoginChannel.state. Its outcome, either a code or an error message, goes to
 * WechatAuthFinisher.
 */
package com.brateno.app.wxapi;

import app.channel.WechatAuthFinisher;
import app.channel.WechatLoginChannel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.jvm.internal.Intrinsics;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        handleWechatIntent(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        handleWechatIntent(intent);
    }

    public final void handleWechatIntent(Intent intent) {
        // Without an app id there is nothing to route the callback
        // to, so the activity just closes.
        if (WechatLoginChannel.appId.length() == 0) {
            finish();
            return;
        }
        // An intent the SDK does not handle brings no callback, so the activity closes here.
        if (!WXAPIFactory.createWXAPI(this, WechatLoginChannel.appId, true).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override public void onReq(BaseReq req) {
        finish();
    }

    @Override public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp response = (SendAuth.Resp)baseResp;
            Intrinsics.checkNotNullParameter(response, "response");
            // A response with a different state is ignored, though the activity still finishes.
            if (Intrinsics.areEqual(response.state, WechatLoginChannel.state)) {
                int errCode = response.errCode;
                // An errCode of -2 is reported as a cancelled login and any other non-zero value
                // as a failed authorization. Zero with an empty code is reported as an invalid
                // result, and only a non-empty code is passed on with no error.
                if (errCode != -2) {
                    if (errCode != 0) {
                        WechatAuthFinisher.finishWechatAuth(null, "微信授权失败，请重试或使用手机号登录");
                    } else {
                        String code = response.code;
                        if (code == null || code.length() == 0) {
                            WechatAuthFinisher.finishWechatAuth(null, "微信授权结果无效");
                        } else {
                            WechatAuthFinisher.finishWechatAuth(response.code, null);
                        }
                    }
                } else {
                    WechatAuthFinisher.finishWechatAuth(null, "已取消微信登录");
                }
            }
        }
        // Every response type closes the activity, including ones that are not auth responses.
        finish();
    }
}
