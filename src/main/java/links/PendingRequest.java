package links;

import android.content.Intent;
import android.net.Uri;

import app.channel.CallHandler;
import bridge.CallChannel;
import com.brateno.app.MainActivity;
import messaging.Messenger;

/**
 * Holds the link the app was last opened with until the Dart side takes it with "takePending"
 * on "com.brateno.app/links" (CallHandler type 2), which hands it out once.
 */
public final class PendingRequest {
    public final Object channel;
    public Object pendingLink;
    public Object pendingIntent;

    public PendingRequest(MainActivity activity, Messenger messenger) {
        CallChannel methodChannel = new CallChannel(messenger, "com.brateno.app/links");
        this.channel = methodChannel;
        methodChannel.setHandler(new CallHandler(2, this));
    }

    /** Records the intent's https link (the app's shared pages), if it has one, as the pending link. */
    public void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !"https".equals(data.getScheme())) {
            return;
        }
        this.pendingLink = data.toString();
        this.pendingIntent = intent;
    }
}
