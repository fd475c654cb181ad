// Stand-in for the geocoding plugin's pigeon error type (AndroidGeocoderError,
// com.baseflow.geocoding): an error with a code, a message and details, as the Dart side sends it.
package geocoding;

public class PlatformError extends RuntimeException {
    public final String code;
    public final Object details;

    public PlatformError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
