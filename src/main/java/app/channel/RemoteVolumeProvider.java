/*
 * Volume provider for the reminder media session; each volume key adjustment becomes a
 * VolumeAdjustTask posted on the router's handler.
 */
package app.channel;

import android.media.VolumeProvider;

import session.VolumeSession;

public final class RemoteVolumeProvider extends VolumeProvider {
    public final ReminderVolumeRouter owner;
    public final VolumeSession session;
    public final String token;

    public RemoteVolumeProvider(VolumeSession session, ReminderVolumeRouter owner, String token) {
        // Relative control with a maximum of 10 and a current value of 5, so key presses report a
        // direction instead of setting a level.
        super(VolumeProvider.VOLUME_CONTROL_RELATIVE, 10, 5);
        this.owner = owner;
        this.session = session;
        this.token = token;
    }

    @Override
    public void onAdjustVolume(int direction) {
        this.owner.handler.post(new VolumeAdjustTask(this.session, direction, this.owner, this.token));
    }
}
