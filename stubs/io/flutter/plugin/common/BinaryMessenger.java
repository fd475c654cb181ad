// Stand-in for the Flutter embedding's BinaryMessenger, in process and without a codec: a handler
// registers under its channel name, a message sent by that name reaches it and its reply comes
// back to the sender. Messages the platform sends to the Dart side reach the listener set for the
// channel, or wait in a queue until one is set.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> handlers = new HashMap<>();
    private final Map<String, BasicMessageChannel.Reply<Object>> listeners = new HashMap<>();
    public final Map<String, List<Object>> undelivered = new HashMap<>();

    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Dart to platform. A channel without a handler replies null, as an unanswered message does. */
    public void send(String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
        BasicMessageChannel.MessageHandler<Object> handler = handlers.get(channel);
        if (handler == null) {
            if (reply != null) reply.reply(null);
            return;
        }
        // The handler runs at once on the sender's thread, so a reply made inside it arrives
        // before send returns, unlike Flutter's messenger, which delivers asynchronously.
        handler.onMessage(message, reply != null ? reply : ignored -> { });
    }

    /** Platform to Dart. */
    public void deliver(String channel, Object message) {
        BasicMessageChannel.Reply<Object> listener = listeners.get(channel);
        if (listener != null) listener.reply(message);
        else undelivered.computeIfAbsent(channel, k -> new ArrayList<>()).add(message);
    }

    /** The Dart side's listener for what the platform sends on a channel. */
    public void setListener(String channel, BasicMessageChannel.Reply<Object> listener) {
        listeners.put(channel, listener);
        List<Object> queued = undelivered.remove(channel);
        if (queued != null) for (Object message : queued) listener.reply(message);
    }
}
