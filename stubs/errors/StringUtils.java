// Stand-in for the geolocator plugin's ErrorCodes (com.baseflow.geolocator.errors): the code and
// the description of each error, the error given as its ordinal + 1.
package errors;

public final class StringUtils {
    private static final String[] CODES = {
        "ACTIVITY_MISSING",
        "ERROR_WHILE_ACQUIRING_POSITION",
        "LOCATION_SERVICES_DISABLED",
        "PERMISSION_DEFINITIONS_NOT_FOUND",
        "PERMISSION_DENIED",
        "PERMISSION_REQUEST_IN_PROGRESS",
    };
    private static final String[] DESCRIPTIONS = {
        "Activity is missing. This might happen when running a certain function from the background that requires a UI element (e.g. requesting permissions or enabling the location services).",
        "An unexpected error occurred while trying to acquire the device's position.",
        "Location services are disabled. To receive location updates the location services should be enabled.",
        "No location permissions are defined in the manifest. Make sure at least ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION are defined in the manifest.",
        "User denied permissions to access the device's location.",
        "Already listening for location updates. If you want to restart listening please cancel other subscriptions first",
    };

    private StringUtils() {
    }

    /** ErrorCodes.toString(). */
    public static String errorCode(int error) {
        return CODES[error - 1];
    }

    /** ErrorCodes.toDescription(). */
    public static String errorMessage(int error) {
        return DESCRIPTIONS[error - 1];
    }
}
