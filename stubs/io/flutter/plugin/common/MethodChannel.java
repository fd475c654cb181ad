// Stand-in for the Flutter embedding's MethodChannel. A call arrives on the messenger as a
// MethodCall; the reply is the standard envelope: [value] for success, [code, message, details]
// for an error, null for notImplemented. Only the first answer to a call is sent.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The one answer to a method call. */
    public interface Result {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            // A second answer is dropped silently here, whereas Flutter's reply throws
            // IllegalStateException.
            AtomicBoolean answered = new AtomicBoolean();
            // A handler that throws passes the exception to the sender here, whereas Flutter
            // catches it and replies with an error envelope.
            handler.onMethodCall((MethodCall) message, new Result() {
                public void success(Object value) {
                    if (!answered.getAndSet(true)) reply.reply(Collections.singletonList(value));
                }

                public void error(String code, String message, Object details) {
                    if (!answered.getAndSet(true)) reply.reply(Arrays.asList(code, message, details));
                }

                public void notImplemented() {
                    if (!answered.getAndSet(true)) reply.reply(null);
                }
            });
        });
    }
}
