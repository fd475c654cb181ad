/*
 * Runnable that, once posted, hands its session, router and token to
 * ReminderVolumeRouter.signalChange, the same check a volume change triggers.
 */
package tasks;

import app.channel.ReminderVolumeRouter;

import session.VolumeSession;

/**
 * Checks the stream volumes of a routing session once, 250 ms after it starts, as VolumeObserver
 * does on a settings change: a baseline if the first snapshot failed, a stop if a volume moved.
 * ReminderVolumeRouter.release() drops it from the handler.
 */
public final class DelayedTask implements Runnable {
    public final VolumeSession session;
    public final ReminderVolumeRouter router;
    public final String token;

    public DelayedTask(VolumeSession session, ReminderVolumeRouter router, String token) {
        this.session = session;
        this.router = router;
        this.token = token;
    }

    @Override
    public void run() {
        // A session that was released or has already fired before the delay ran out is skipped, so
        // the check only ever acts on a live session.
        if (session.released || session.fired) {
            return;
        }
        ReminderVolumeRouter.signalChange(session, router, token);
    }
}
