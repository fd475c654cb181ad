/*
 * Settings observer that forwards every change to ReminderVolumeRouter.signalChange with its
 * session and token.
 */
package app.channel;

import android.database.ContentObserver;
import android.os.Handler;

import session.VolumeSession;

public final class VolumeObserver extends ContentObserver {

    public final VolumeSession session;
    public final ReminderVolumeRouter owner;
    public final String token;

    public VolumeObserver(VolumeSession session, ReminderVolumeRouter owner, String token, Handler handler) {
        // The handler passed in decides the thread on which onChange runs.
        super(handler);
        this.session = session;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void onChange(boolean selfChange) {
        ReminderVolumeRouter.signalChange(this.session, this.owner, this.token);
    }
}
