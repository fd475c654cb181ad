/*
 * Runs one of two delayed actions on its target, chosen by kind.
 */
package runnables;

import app.channel.ListeningController;

import com.brateno.app.ReminderAlarmPlaybackService;

/**
 * A delayed job chosen by kind. 2: the listening playback authorization window has run out
 * (target ListeningController); "renew" removes and re-posts it. 4: renews the reminder
 * playback wake lock (target ReminderAlarmPlaybackService), which re-posts itself while a
 * reminder is playing.
 */
public final class DelayedRunnable implements Runnable {
    /**
     * Fixed at construction, so a re-posted instance always performs the same action.
     */
    public final int kind;
    public final Object target;

    public DelayedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every kind other than 2 takes the wake-lock branch, so kind 4 is only one of the values
        // that reach it.
        switch (this.kind) {
            case 2:
                // Keeps the resume point, like every other stop of a granted window.
                ((ListeningController) this.target).stopPlayback(true);
                return;
            default:
                ((ReminderAlarmPlaybackService) this.target).acquireWakeLock();
                return;
        }
    }
}
