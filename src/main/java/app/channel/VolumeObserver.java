package app.channel;

import android.database.ContentObserver;
import android.os.Handler;

import session.VolumeSession;

public final class VolumeObserver extends ContentObserver {

    public final VolumeSession session;
    public final ReminderVolumeRouter owner;
    public final String key;

    public VolumeObserver(VolumeSession volumeSession, ReminderVolumeRouter reminderVolumeRouter, String str, Handler handler) {
        super(handler);
        this.session = volumeSession;
        this.owner = reminderVolumeRouter;
        this.key = str;
    }

    /**
     * Any settings change triggers a fresh snapshot. signalChange decides whether a stream volume
     * really moved.
     */
    @Override
    public void onChange(boolean z) {
        ReminderVolumeRouter reminderVolumeRouter = this.owner;
        String str = this.key;
        ReminderVolumeRouter.signalChange(this.session, reminderVolumeRouter, str);
    }
}
