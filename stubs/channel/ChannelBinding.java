// Stand-in for the Flutter embedding's EventChannel: the Dart side's "listen" and "cancel" calls
// reach the stream handler; events go to the Dart side's listener for the channel.
package channel;

import java.util.Collections;

import app.bridge.Attachable;
import calls.MethodCall;
import messaging.Messenger;

public final class ChannelBinding {
    private final Messenger messenger;
    private final String name;

    public ChannelBinding(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(Attachable handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) handler.attach(call.arguments, event -> messenger.deliver(name, event));
            else handler.detach();
            reply.onMessage(Collections.singletonList(null));
        });
    }
}
