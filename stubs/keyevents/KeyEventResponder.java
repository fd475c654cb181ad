// Stand-in for the Flutter embedding's KeyboardManager.Responder.OnKeyEventHandledCallback
// (io.flutter.embedding.android): told whether the framework handled a key event.
package keyevents;

public interface KeyEventResponder {
    void onHandled(boolean handled);
}
