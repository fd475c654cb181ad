// Stand-in for the geolocator plugin's ErrorCodes (com.baseflow.geolocator.errors): the code and
// the description of each error, the error given as its ordinal + 1.
package geolocator;

public final class ErrorCodes {
    private static final String[] CODES = {"ACTIVITY_MISSING", "ERROR_WHILE_ACQUIRING_POSITION", "LOCATION_SERVICES_DISABLED"};

    private static final String[] DESCRIPTIONS = {
        "No activity is attached to the plugin.",
        "The position could not be acquired.",
        "Location services are turned off.",
    };

    private ErrorCodes() {
    }

    /** ErrorCodes.toString(). */
    public static String errorCode(int error) {
        // Only errors 1 to 3 are listed here, and any other value throws, while the plugin's enum
        // names more errors.
        return CODES[error - 1];
    }

    /** ErrorCodes.toDescription(). */
    public static String errorMessage(int error) {
        return DESCRIPTIONS[error - 1];
    }
}
