package app.channel;

import android.media.session.MediaSession;

import kotlin.jvm.internal.Intrinsics;
import session.VolumeSession;

public final class SessionCallback extends MediaSession.Callback {
    public final String id;
    public final ReminderVolumeRouter owner;
    public final VolumeSession session;

    public SessionCallback(VolumeSession session, ReminderVolumeRouter owner, String id) {
        this.session = session;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onPause() {
        // A pause is handled as a stop.
        onStop();
    }

    @Override
    public void onStop() {
        ReminderVolumeRouter owner = this.owner;
        // Acts only while this session is still the router's current one and the token supplier still
        // reports the same id. Stale callbacks do nothing.
        if (owner.currentSession == this.session && Intrinsics.areEqual(owner.tokenSupplier.invoke(), this.id)) {
            owner.stopFn.invoke(this.id);
        }
    }
}
