// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android): an Activity
// that creates the in-process messenger when it is created and calls one configuration hook.
package base;

import android.app.Activity;
import android.os.Bundle;

import messaging.Messenger;

public class BaseActivity extends Activity {
    public Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger();
        configureFlutterEngine(messenger);
    }

    /** Where the app registers its handlers on their channels (FlutterActivity.configureFlutterEngine). */
    public void configureFlutterEngine(Messenger messenger) {
    }
}
