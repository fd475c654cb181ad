// Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler.
package messaging;

import calls.MethodCall;
import result.ImageResultCallback;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ImageResultCallback result);
}
