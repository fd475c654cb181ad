package app.channel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import result.ImageResultCallback;

public abstract class WechatAuthFinisher {

    /**
     * A non-null str2 is an error message. Otherwise str is the code, returned together with the
     * saved state.
     */
    public static void finishWechatAuth(String str, String str2) {
        ImageResultCallback result = WechatLoginChannel.pendingCallback;
        if (result == null) {
            return;
        }
        // Cleared first, so a later finish, such as the timeout after a result, does nothing.
        WechatLoginChannel.pendingCallback = null;
        WechatLoginChannel.mainHandler.removeCallbacks(WechatLoginChannel.timeoutTask);
        if (str2 != null) {
            result.error("WECHAT_AUTH", str2, null);
        } else {

            Pair[] arr = new Pair[2];
            arr[0] = new Pair("code", str);
            String str3 = WechatLoginChannel.state;
            arr[1] = new Pair("state", str3);
            result.success(MapsKt.mapOf(arr));
        }
        // The state is reset after either outcome.
        WechatLoginChannel.state = "";
    }
}
