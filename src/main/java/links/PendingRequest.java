/*
 * Keeps the latest https link from an incoming intent, together with that intent, for the links
 * channel handler to hand over.
 */
package links;

import android.content.Intent;
import android.net.Uri;

import app.channel.CallHandler;
import io.flutter.plugin.common.MethodChannel;
import com.brateno.app.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Holds the link the app was last opened with until the Dart side takes it with "takePending"
 * on "com.brateno.app/links" (CallHandler type 2), which hands it out once.
 */
public final class PendingRequest {
    public final Object channel;
    public Object pendingLink;
    /**
     * Both fields change together in handleIntent and keep their earlier values when an intent
     * carries no https link.
     */
    public Object pendingIntent;

    public PendingRequest(MainActivity activity, BinaryMessenger messenger) {
        MethodChannel methodChannel = new MethodChannel(messenger, "com.brateno.app/links");
        this.channel = methodChannel;
        // CallHandler type 2 receives this object, not the activity.
        methodChannel.setMethodCallHandler(new CallHandler(2, this));
    }

    /** Records the intent's https link (the app's shared pages), if it has one, as the pending link. */
    public void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !"https".equals(data.getScheme())) {
            return;
        }
        // A newer link replaces one not yet taken, so only the latest survives.
        this.pendingLink = data.toString();
        this.pendingIntent = intent;
    }
}
