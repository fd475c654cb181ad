// Stand-in for the Flutter embedding's BasicMessageChannel.MessageHandler: answers one message
// through its reply.
package messaging;

public interface Invoker {
    void invoke(Object message, MessageHandler reply);
}
