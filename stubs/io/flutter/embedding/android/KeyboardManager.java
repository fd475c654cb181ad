// Stand-in for the Flutter embedding's KeyboardManager, only its responder's callback: told
// whether the framework handled a key event.
package io.flutter.embedding.android;

public final class KeyboardManager {
    public interface Responder {
        interface OnKeyEventHandledCallback {
            void onKeyEventHandled(boolean canHandleEvent);
        }
    }
}
