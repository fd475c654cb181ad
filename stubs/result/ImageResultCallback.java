// Stand-in for the Flutter embedding's MethodChannel.Result: the one answer to a method call.
package result;

public interface ImageResultCallback {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
