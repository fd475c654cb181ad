/*
 * Starts an activity from an intent and reports success instead of throwing.
 */
package launch;

import android.app.Activity;
import android.content.Intent;

/** Starts a settings page, answering whether it started. */
public final class SettingsLauncher {
    private SettingsLauncher() {
    }

    /** A page that no activity handles (or that is refused) makes startActivity throw: false. */
    public static boolean tryStart(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Catches any Exception, such as ActivityNotFoundException or SecurityException.
            return false;
        }
    }
}
