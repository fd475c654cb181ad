// Stand-in for the geocoding plugin's pigeon wrapError (AndroidGeocoderLibraryPigeonUtils,
// com.baseflow.geocoding): an error reply is the list [code, message, details]; for any other
// throwable its class name, its message and its stack trace.
package errors;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import geocoding.PlatformError;

public final class Failures {
    private Failures() {
    }

    public static List<Object> wrapError(Throwable exception) {
        if (exception instanceof PlatformError) {
            PlatformError error = (PlatformError) exception;
            return Arrays.asList(error.code, error.getMessage(), error.details);
        }
        return Arrays.asList(exception.getClass().getName(), exception.getMessage(), Log.getStackTraceString(exception));
    }
}
