// Stand-in for the Flutter embedding's FlutterActivity: an Activity that creates its engine, with
// the in-process messenger, when it is created and calls the configuration hook.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        // The default hook in this stub registers nothing, whereas Flutter's registers the
        // generated plugins.
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Where the app registers its handlers on their channels. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
