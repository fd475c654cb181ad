/*
 * Click handler for the alarm screen's stop button: it stops the active reminder for the
 * activity's token when one is set, then closes the activity.
 */
package app.channel;

import android.view.View;

import com.brateno.app.ReminderAlarmActivity;

import reminders.ReminderPlayback;

public final class StopButtonListener implements View.OnClickListener {
    public final ReminderAlarmActivity activity;

    public StopButtonListener(ReminderAlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ReminderAlarmActivity activity = this.activity;
        // A null token skips the stop, but the activity is still finished.
        if (activity.token != null) {
            ReminderPlayback.stopActive(activity.token);
        }
        activity.finish();
    }
}
