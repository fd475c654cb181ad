// Stand-in for the geocoding plugin's pigeon wrapResult and wrapError (AndroidGeocoderLibraryPigeonUtils,
// com.baseflow.geocoding): a successful reply is the one-element list [result]; an error reply is
// the list [code, message, details], for any other throwable its class name, its message and its
// stack trace.
package geocoding;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PigeonUtils {
    private PigeonUtils() {
    }

    public static List<Object> wrapResult(Object result) {
        return Collections.singletonList(result);
    }

    public static List<Object> wrapError(Throwable exception) {
        if (exception instanceof PlatformError) {
            PlatformError error = (PlatformError) exception;
            return Arrays.asList(error.code, error.getMessage(), error.details);
        }
        return Arrays.asList(exception.getClass().getName(), exception.getMessage(), Log.getStackTraceString(exception));
    }
}
