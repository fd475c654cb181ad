// Stand-in for the geocoding plugin's pigeon ProxyApi registrar (com.baseflow.geocoding): what
// every ProxyApi shares, the messenger to the Dart side, the application context and the
// instance manager.
package geocoding;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public final class ProxyApiRegistrar {
    public final BinaryMessenger messenger;
    public final Context context;
    public final InstanceManager instanceManager = new InstanceManager();

    public ProxyApiRegistrar(BinaryMessenger messenger, Context context) {
        this.messenger = messenger;
        this.context = context;
    }
}
