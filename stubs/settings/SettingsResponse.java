// Stand-in for Google Play services' LocationSettingsResponse (com.google.android.gms.location),
// with the LocationSettingsResult it wraps and that result's LocationSettingsStates.
package settings;

public final class SettingsResponse {
    public final SettingsResult settings;

    public SettingsResponse(SettingsResult settings) {
        this.settings = settings;
    }

    /** LocationSettingsResult: the states of the location providers, when known. */
    public static final class SettingsResult {
        public final SettingsStates states;

        public SettingsResult(SettingsStates states) {
            this.states = states;
        }
    }

    /** LocationSettingsStates: whether GPS and network location can be used now. */
    public static final class SettingsStates {
        public final boolean gpsUsable;
        public final boolean networkUsable;

        public SettingsStates(boolean gpsUsable, boolean networkUsable) {
            this.gpsUsable = gpsUsable;
            this.networkUsable = networkUsable;
        }
    }
}
