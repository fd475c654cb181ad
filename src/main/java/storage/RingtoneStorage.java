/*
 * Reads the premium end time saved in private preferences.
 */
package storage;

import android.content.Context;

/** The premium period the Dart side last reported, kept for the alarm receiver and previews. */
public final class RingtoneStorage {
    private RingtoneStorage() {
    }

    /** End of the premium period in epoch millis, 0 when none was stored. */
    public static long premiumUntil(Context context) {
        // Mode 0 is MODE_PRIVATE, and an absent key gives 0, which RingtoneAccess.isAllowed treats
        // as expired.
        return context.getSharedPreferences("builtin_ringtone_access", 0).getLong("premiumUntil", 0L);
    }
}
