// Stand-in for the geolocator plugin's LocationServiceListener (com.baseflow.geolocator), as
// isLocationServiceEnabled passes it: it holds the method call's result, which gets whether
// location services are enabled or an error.
package geolocator;

import io.flutter.plugin.common.MethodChannel;

public final class LocationServiceListener {
    public final MethodChannel.Result result;

    public LocationServiceListener(MethodChannel.Result result) {
        this.result = result;
    }
}
