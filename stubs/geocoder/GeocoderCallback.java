// Stand-in for the geocoding plugin's GeocodeListener proxy (com.baseflow.geocoding): the
// android.location.Geocoder.GeocodeListener the Dart side creates. It passes what the Geocoder
// reports on to the Dart side, naming itself by its identifier in the instance manager.
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import java.util.Arrays;
import java.util.List;

import api.GeocoderState;

public final class GeocoderCallback implements Geocoder.GeocodeListener {
    public final GeocoderState api;

    public GeocoderCallback(GeocoderState api) {
        this.api = api;
    }

    @Override
    public void onGeocode(List<Address> addresses) {
        api.registrar.messenger.deliver("dev.flutter.pigeon.geocoding_android.GeocodeListener.onGeocode",
                Arrays.asList(api.registrar.instanceManager.getIdentifier(this), addresses));
    }

    @Override
    public void onError(String errorMessage) {
        api.registrar.messenger.deliver("dev.flutter.pigeon.geocoding_android.GeocodeListener.onError",
                Arrays.asList(api.registrar.instanceManager.getIdentifier(this), errorMessage));
    }
}
