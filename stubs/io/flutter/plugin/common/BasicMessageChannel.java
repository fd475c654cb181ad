// Stand-in for the Flutter embedding's BasicMessageChannel, only its handler and reply: a handler
// answers one message through its reply.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
