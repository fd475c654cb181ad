/*
 * Static helpers that make a ReminderAlarmActivity turn the screen on and show above the lock
 * screen.
 */
package app.channel;

import com.brateno.app.ReminderAlarmActivity;

public abstract class AlarmWindowFlags {

    public static void turnScreenOn(ReminderAlarmActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void showOverLockScreen(ReminderAlarmActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
