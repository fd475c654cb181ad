// Stand-in for the Flutter embedding's BasicMessageChannel.Reply: receives the answer to a message.
package messaging;

public interface MessageHandler {
    void onMessage(Object reply);
}
