// Stand-in for the Flutter embedding's EventChannel.StreamHandler (onListen, onCancel).
package app.bridge;

public interface Attachable {
    void attach(Object arguments, MapConsumer sink);

    void detach();
}
