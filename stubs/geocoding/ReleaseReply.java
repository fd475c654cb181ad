// Stand-in for the geocoding plugin's pigeon registrar callback for removeStrongReference
// (com.baseflow.geocoding): remembers which instance the Dart side was asked to release.
package geocoding;

public final class ReleaseReply {
    public final long identifier;

    public ReleaseReply(long identifier) {
        this.identifier = identifier;
    }
}
