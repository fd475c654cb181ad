// Stand-in for the Flutter embedding's BinaryMessenger, in process and without a codec: a handler
// registers under its channel name, a message sent by that name reaches it and its reply comes
// back to the sender. Messages the platform sends to the Dart side reach the listener set for the
// channel, or wait in a queue until one is set.
package messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Messenger {
    private final Map<String, Invoker> handlers = new HashMap<>();
    private final Map<String, MessageHandler> listeners = new HashMap<>();
    public final Map<String, List<Object>> undelivered = new HashMap<>();

    public void setMessageHandler(String channel, Invoker handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Dart to platform. A channel without a handler replies null, as an unanswered message does. */
    public void send(String channel, Object message, MessageHandler reply) {
        Invoker handler = handlers.get(channel);
        if (handler == null) {
            if (reply != null) reply.onMessage(null);
            return;
        }
        handler.invoke(message, reply != null ? reply : ignored -> { });
    }

    /** Platform to Dart. */
    public void deliver(String channel, Object message) {
        MessageHandler listener = listeners.get(channel);
        if (listener != null) listener.onMessage(message);
        else undelivered.computeIfAbsent(channel, k -> new ArrayList<>()).add(message);
    }

    /** The Dart side's listener for what the platform sends on a channel. */
    public void setListener(String channel, MessageHandler listener) {
        listeners.put(channel, listener);
        List<Object> queued = undelivered.remove(channel);
        if (queued != null) for (Object message : queued) listener.onMessage(message);
    }
}
