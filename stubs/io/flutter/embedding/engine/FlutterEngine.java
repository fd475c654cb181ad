// Stand-in for the Flutter embedding's FlutterEngine: holds the messenger that the Dart side and
// the app's channels share (the engine's DartExecutor is that messenger).
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
