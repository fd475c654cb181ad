// Stand-in for the geolocator plugin's LocationServiceListener (com.baseflow.geolocator), as
// isLocationServiceEnabled passes it: it holds the method call's result, which gets whether
// location services are enabled or an error.
package support;

import io.flutter.plugin.common.MethodChannel;

public final class ImagePickerOpener {
    public final MethodChannel.Result result;

    public ImagePickerOpener(MethodChannel.Result result) {
        this.result = result;
    }
}
