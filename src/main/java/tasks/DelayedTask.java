package tasks;

import app.channel.ReminderVolumeRouter;

import session.VolumeSession;

/**
 * Polls the stream volumes of a routing session, as VolumeObserver does on a settings change, for
 * devices whose Settings.System observer does not fire on a volume key. It runs every 250 ms until
 * the session is released or has fired; ReminderVolumeRouter.release() drops it from the handler.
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
        if (session.released || session.fired) {
            return;
        }
        ReminderVolumeRouter.signalChange(session, router, token);
        if (!session.released && !session.fired) {
            router.handler.postDelayed(this, 250L);
        }
    }
}
