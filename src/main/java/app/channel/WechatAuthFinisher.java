/*
 * Completes the pending login call at most once. It cancels the timeout, replies with either an
 * error or the code together with the saved state, and then resets the state.
 */
package app.channel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import io.flutter.plugin.common.MethodChannel;

public abstract class WechatAuthFinisher {

    /**
     * A non-null errorMessage is reported as an error. Otherwise code is returned together with the
     * saved state.
     */
    public static void finishWechatAuth(String code, String errorMessage) {
        MethodChannel.Result result = WechatLoginChannel.pendingCallback;
        // When there is no pending call, for example because the timeout has already answered it,
        // there is nothing to do.
        if (result == null) {
            return;
        }
        // The callback is cleared before the reply, so a late timeout or a second result returns
        // early.
        WechatLoginChannel.pendingCallback = null;
        WechatLoginChannel.mainHandler.removeCallbacks(WechatLoginChannel.timeoutTask);
        if (errorMessage != null) {
            result.error("WECHAT_AUTH", errorMessage, null);
        } else {

            Pair[] pairs = new Pair[2];
            pairs[0] = new Pair("code", code);
            pairs[1] = new Pair("state", WechatLoginChannel.state);
            result.success(MapsKt.mapOf(pairs));
        }
        // The state is reset after either outcome, so a later call does not reuse it.
        WechatLoginChannel.state = "";
    }
}
