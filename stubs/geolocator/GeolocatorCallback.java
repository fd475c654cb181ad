// Stand-in for the geolocator plugin's ErrorCallback (com.baseflow.geolocator.errors): told which
// error ended a location request. The error is the ErrorCodes value as its ordinal + 1 (see
// geolocator.ErrorCodes).
package geolocator;

public interface GeolocatorCallback {
    void onError(int errorCode);
}
