// Stand-in for the Flutter embedding's EventChannel: the Dart side's "listen" and "cancel" calls
// reach the stream handler; events go to the Dart side's listener for the channel.
package io.flutter.plugin.common;

import java.util.Collections;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * This stub has only success, while Flutter's EventSink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) handler.onListen(call.arguments, event -> messenger.deliver(name, event));
            else handler.onCancel(call.arguments);
            reply.reply(Collections.singletonList(null));
        });
    }
}
