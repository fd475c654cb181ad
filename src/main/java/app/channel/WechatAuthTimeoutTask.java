/*
 * Timeout runnable that fails the pending login with a fixed error message through
 * finishWechatAuth.
 */
package app.channel;

public final class WechatAuthTimeoutTask implements Runnable {

    @Override
    public final void run() {
        WechatAuthFinisher.finishWechatAuth(null, "微信授权超时，请重试");
    }
}
