// Stand-in for the geocoding plugin's pigeon ProxyApi objects (PigeonApiGeocoder, PigeonApiAddress,
// PigeonApiGeocodeListener, PigeonApiGeographicBounds, com.baseflow.geocoding): each holds the
// registrar it was made by.
package api;

import geocoding.ProxyApiRegistrar;

public final class GeocoderState {
    public final ProxyApiRegistrar registrar;

    public GeocoderState(ProxyApiRegistrar registrar) {
        this.registrar = registrar;
    }
}
