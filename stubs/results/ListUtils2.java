// Stand-in for the geocoding plugin's pigeon wrapResult (AndroidGeocoderLibraryPigeonUtils,
// com.baseflow.geocoding): a successful reply is the one-element list [result].
package results;

import java.util.Collections;
import java.util.List;

public final class ListUtils2 {
    private ListUtils2() {
    }

    public static List<Object> wrapResult(Object result) {
        return Collections.singletonList(result);
    }
}
