// Stand-in for the Flutter embedding's EventChannel.EventSink.
package app.bridge;

public interface MapConsumer {
    void send(Object event);
}
