package app.channel;

import android.media.AudioManager;

import kotlin.jvm.internal.Intrinsics;
import session.VolumeSession;

public final class VolumeAdjustTask implements Runnable {
    public final int direction;
    public final String token;
    public final ReminderVolumeRouter owner;
    public final VolumeSession session;

    public VolumeAdjustTask(VolumeSession session, int direction, ReminderVolumeRouter owner, String token) {
        this.session = session;
        this.direction = direction;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void run() {
        ReminderVolumeRouter owner = this.owner;
        String current = (String) owner.tokenSupplier.invoke();
        VolumeSession session = this.session;
        // only a single step down or up counts as a volume key press
        boolean pressed = this.direction == AudioManager.ADJUST_LOWER || this.direction == AudioManager.ADJUST_RAISE;
        // Fires at most once per session, and only while the session is unreleased and its token
        // still matches the current reminder.
        if (!session.released && !session.fired && Intrinsics.areEqual(current, (String) session.token) && pressed) {
            session.fired = true;
            owner.stopFn.invoke(this.token);
        }
    }
}
