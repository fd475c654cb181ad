// Stand-in for the WeChat OpenSDK's WXAPIFactory (com.tencent.mm.opensdk.openapi) and the IWXAPI it
// makes. WeChat counts as installed only when the package manager knows com.tencent.mm; only then
// does registerApp answer true and sendReq hand the request to it. handleIntent reads the response
// from the callback intent's extras: type (1 sign-in, 2 share, 5 pay), errCode, errStr,
// transaction, and for sign-in code and state.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here; in the OpenSDK, true makes it verify the installed
        // WeChat's signature.
        return new WXApi(context, appId);
    }

    private static final class WXApi implements IWXAPI {
        private static final String WECHAT_PACKAGE = "com.tencent.mm";
        private static final String REQUEST_ACTION = "com.tencent.mm.opensdk.REQUEST";
        private final Context context;
        private final String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String appId) {
            return isWXAppInstalled();
        }

        /** Hands the request, as extras, to the WeChat app; false when WeChat is missing or takes none. */
        @Override
        public boolean sendReq(BaseReq req) {
            // There is no req.checkArgs() step here: the OpenSDK returns false for a request that
            // fails its own argument checks, while this stub sends any request.
            if (!isWXAppInstalled()) return false;
            Bundle extras = new Bundle();
            req.toBundle(extras);
            Intent intent = new Intent(REQUEST_ACTION)
                    .setPackage(WECHAT_PACKAGE)
                    .putExtras(extras)
                    .putExtra("appPackage", context.getPackageName())
                    .putExtra("appId", appId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras == null || !extras.containsKey("type")) return false;
            BaseResp resp;
            switch (extras.getInt("type")) {
                case 1:
                    resp = new SendAuth.Resp();
                    break;
                case 2:
                    resp = new SendMessageToWX.Resp();
                    break;
                case 5:
                    resp = new PayResp();
                    break;
                default:
                    return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
