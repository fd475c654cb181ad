/*
 * Registers one Flutter method channel, for payment or for image picking, and holds what its
 * handler needs: the activity, a single worker thread, a main-thread handler and the one pending
 * result.
 */
package app.channel;

import android.os.Handler;
import android.os.Looper;

import com.brateno.app.MainActivity;

import java.util.concurrent.Executors;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * The state of the Alipay payment channel (kind 0, method "pay") or of the image picker channel
 * (kind 1, method "pickImage"). CallHandler claims pendingResult for the one call in flight; the
 * work runs on the single-thread executor and its answer is posted back through mainHandler.
 * MainActivity sets disposed when it is destroyed, after which late work answers nobody.
 */
public final class ExecutorChannel {
    public final Object activity;
    public final Object channel;
    public final Object executor;
    public final Object mainHandler;
    public Object pendingResult;
    public boolean disposed;

    /**
     * Any kind other than 0 registers the image picker channel name.
     */
    public ExecutorChannel(MainActivity activity, BinaryMessenger messenger, int kind) {
        this.activity = activity;
        // With one thread, queued work runs one job at a time in call order.
        this.executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that answers reach Flutter on the platform thread, where
        // results are expected.
        this.mainHandler = new Handler(Looper.getMainLooper());
        MethodChannel methodChannel = new MethodChannel(messenger, kind == 0 ? "com.brateno.app/payment" : "com.brateno.app/image_picker");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(new CallHandler(kind, this));
    }
}
