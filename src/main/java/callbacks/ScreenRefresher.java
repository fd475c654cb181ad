/*
 * Re-runs the alarm screen's display update every half second for as long as updateDisplay reports
 * that the screen stays.
 */
package callbacks;

import com.brateno.app.ReminderAlarmActivity;

/**
 * Runnable selected by kind. Kind 12 refreshes the alarm screen: it calls updateDisplay() and, while
 * the screen stays open, runs again after 500 ms, so the 3000 ms "ended" grace period can close it.
 * onStop and onDestroy of the activity remove it from the handler.
 */
public final class ScreenRefresher implements Runnable {
    public final int kind;
    public final Object target;

    public ScreenRefresher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Only a default branch exists, so every kind runs the refresh.
        switch (kind) {
            default: {
                ReminderAlarmActivity activity = (ReminderAlarmActivity) target;
                if (activity.updateDisplay()) {
                    // Posting this same instance lets a single removeCallbacks(this) end the
                    // chain.
                    activity.handler.postDelayed(this, 500L);
                }
            }
        }
    }
}
