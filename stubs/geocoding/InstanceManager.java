// Stand-in for the geocoding plugin's pigeon instance manager
// (AndroidGeocoderLibraryPigeonInstanceManager, com.baseflow.geocoding): keeps the objects the Dart
// side made by the identifiers the Dart side gave them.
package geocoding;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class InstanceManager {
    /**
     * Both maps hold instances strongly and nothing is ever removed here, whereas pigeon's
     * instance manager keeps weak references and frees released instances.
     */
    private final Map<Long, Object> instances = new HashMap<>();
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();

    /**
     * Run before each instance the Dart side adds, to warn when released instances are no longer
     * reported. No finalization listener runs in this stand-in, so there is never anything to warn of.
     */
    public void prepare() {
    }

    public synchronized void addInstance(Object instance, long identifier) {
        if (identifier < 0) throw new IllegalArgumentException("Negative identifier " + identifier);
        if (instances.containsKey(identifier)) throw new IllegalArgumentException("Identifier " + identifier + " is in use");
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
