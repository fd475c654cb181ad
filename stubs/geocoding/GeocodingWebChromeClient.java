// Stand-in for the geocoding plugin's pigeon registrar callback for removeStrongReference
// (com.baseflow.geocoding): remembers which instance the Dart side was asked to release.
package geocoding;

public final class GeocodingWebChromeClient {
    public final long identifier;

    public GeocodingWebChromeClient(long identifier) {
        this.identifier = identifier;
    }
}
