/*
 * Holds the login method channel for MainActivity and the static state shared with
 * WechatAuthFinisher and the timeout task. That state is the pending result, the saved state, an
 * app id, a main-thread handler and the timeout runnable. Calls on the channel go to a CallHandler
 * of kind 4. captureAppIconPng renders the app icon into a 64 by 64 bitmap and returns it as PNG
 * bytes.
 */
package app.channel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.brateno.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;

public final class WechatLoginChannel {

    public final MethodChannel channel;
    public final MainActivity activity;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in the finisher cancels whichever timeout was
     * posted.
     */
    public static final WechatAuthTimeoutTask timeoutTask = new WechatAuthTimeoutTask();
    /**
     * A single field, so only one call can be pending; WechatAuthFinisher reads it and clears it.
     */
    public static MethodChannel.Result pendingCallback;
    public static String state = "";
    public static String appId = "";

    public WechatLoginChannel(final MainActivity activity, final BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "prayer_app/wechat_login");
        this.channel.setMethodCallHandler(new CallHandler(4, this));
    }

    public final byte[] captureAppIconPng() {
        Drawable icon = this.activity.getPackageManager().getApplicationIcon(this.activity.getApplicationInfo());
        Intrinsics.checkNotNullExpressionValue(icon, "getApplicationIcon(...)");
        // A fixed 64 by 64 ARGB bitmap; the bounds set below scale the icon to fill it.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        try {
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] png;
            // Mirrors Kotlin's use: the stream is closed after success, or closed with the error
            // attached and the error rethrown.
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                png = out.toByteArray();
            } catch (Throwable error) {
                CloseableKt.closeFinally(out, error);
                throw error;
            }
            CloseableKt.closeFinally(out, null);
            Intrinsics.checkNotNullExpressionValue(png, "use(...)");
            return png;
        } finally {
            // The bitmap is recycled in every case, after compression has already copied its
            // pixels into the byte array.
            bitmap.recycle();
        }
    }
}
