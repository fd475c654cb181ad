/*
 * Sets an ActivityOptions so that its pending intent is allowed to start an activity from the
 * background.
 */
package app.channel;

import android.app.ActivityOptions;

public abstract class AlarmActivityOptions {

    public static void allowPendingIntentBackgroundStart(ActivityOptions options) {
        options.setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
        );
    }
}
