// Stand-in for the geocoding plugin's pigeon instance manager
// (AndroidGeocoderLibraryPigeonInstanceManager, com.baseflow.geocoding): keeps the objects the Dart
// side made by the identifiers the Dart side gave them.
package geocoding;

import android.util.Log;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class GeocoderImpl {
    private final Map<Long, Object> instances = new HashMap<>();
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    private boolean finalizationListenerStopped;

    /** logWarningIfFinalizationListenerHasStopped: run before each instance the Dart side adds. */
    public void prepare() {
        if (finalizationListenerStopped) {
            Log.w("PigeonInstanceManager", "An instance was added after the finalization listener stopped.");
        }
    }

    /** Stops telling the Dart side about released instances (the plugin was detached). */
    public void stopFinalizationListener() {
        finalizationListenerStopped = true;
    }

    public synchronized void addInstance(Object instance, long identifier) {
        if (identifier < 0) throw new IllegalArgumentException("Identifier must be >= 0: " + identifier);
        if (instances.containsKey(identifier)) throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        instances.put(identifier, instance);
        identifiers.put(instance, identifier);
    }

    public synchronized Object getInstance(long identifier) {
        return instances.get(identifier);
    }

    /** The identifier of instance, or null when it was never added. */
    public synchronized Long getIdentifier(Object instance) {
        return identifiers.get(instance);
    }
}
