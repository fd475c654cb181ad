// Stand-in for the Flutter embedding's MethodChannel. A call arrives on the messenger as a
// MethodCall; the reply is the standard envelope: [value] for success, [code, message, details]
// for an error, null for notImplemented. Only the first answer to a call is sent.
package bridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import calls.MethodCall;
import messaging.MethodCallHandler;
import messaging.Messenger;
import result.ImageResultCallback;

public final class CallChannel {
    private final Messenger messenger;
    private final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            AtomicBoolean answered = new AtomicBoolean();
            handler.onMethodCall((MethodCall) message, new ImageResultCallback() {
                public void success(Object value) {
                    if (!answered.getAndSet(true)) reply.onMessage(Collections.singletonList(value));
                }

                public void error(String code, String message, Object details) {
                    if (!answered.getAndSet(true)) reply.onMessage(Arrays.asList(code, message, details));
                }

                public void notImplemented() {
                    if (!answered.getAndSet(true)) reply.onMessage(null);
                }
            });
        });
    }
}
