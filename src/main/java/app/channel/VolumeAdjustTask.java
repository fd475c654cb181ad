package app.channel;

import android.media.AudioManager;

import kotlin.jvm.internal.Intrinsics;
import session.VolumeSession;

public final class VolumeAdjustTask implements Runnable {
    public final int direction;
    public final String key;
    public final ReminderVolumeRouter owner;
    public final VolumeSession session;

    public VolumeAdjustTask(VolumeSession session, int direction, ReminderVolumeRouter owner, String token) {
        this.session = session;
        this.direction = direction;
        this.owner = owner;
        this.key = token;
    }

    @Override
    public void run() {
        ReminderVolumeRouter owner = this.owner;
        String current = (String) owner.source.invoke();
        VolumeSession session = this.session;
        // only a single step down or up counts as a volume key press
        boolean pressed = this.direction == AudioManager.ADJUST_LOWER || this.direction == AudioManager.ADJUST_RAISE;
        // Fires at most once per session, and only while the session is unreleased and its key
        // still matches the current reminder.
        if (!session.released && !session.fired && Intrinsics.areEqual(current, (String) session.key) && pressed) {
            session.fired = true;
            owner.notifier.invoke(this.key);
        }
    }
}
