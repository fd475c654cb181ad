// Stand-in for the geolocator plugin's LocationServiceListener (com.baseflow.geolocator), as
// isLocationServiceEnabled passes it: it holds the method call's result, which gets whether
// location services are enabled or an error.
package support;

import result.ImageResultCallback;

public final class ImagePickerOpener {
    public final ImageResultCallback result;

    public ImagePickerOpener(ImageResultCallback result) {
        this.result = result;
    }
}
