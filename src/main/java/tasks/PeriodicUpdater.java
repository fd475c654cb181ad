/*
 * Self-rescheduling Runnable: each run calls refreshPlayback on the service and, while that
 * returns true, posts itself again on the service's handler one interval later.
 */
package tasks;

import com.brateno.app.ListeningPlaybackService;

/**
 * Refreshes the listening service (notification, media session, position save, idle stop) once
 * a second, for as long as refreshPlayback reports the service still has a current player.
 */
public final class PeriodicUpdater implements Runnable {
    public static final long INTERVAL_MS = 1000L;
    public final int kind;
    public final ListeningPlaybackService service;

    public PeriodicUpdater(int kind, ListeningPlaybackService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // A false result ends the loop, since nothing reposts this instance until something posts
        // it again.
        if (this.service.refreshPlayback()) {
            this.service.handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
