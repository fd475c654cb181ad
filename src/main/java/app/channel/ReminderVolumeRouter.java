/*
 * Turns volume activity into a stop signal for the reminder that is playing. start opens a
 * VolumeSession holding a baseline of four stream volumes. It also opens a MediaSession whose
 * remote volume provider and stop and pause callbacks route to stopFn, registers a settings
 * observer that reacts when a snapshot volume changes, and posts a delayed task. Each trigger
 * checks that its session is still live and that tokenSupplier still returns its token. release
 * tears all of this down, and start calls release first.
 */
package app.channel;

import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.brateno.app.ReminderAlarmPlaybackService;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import session.VolumeSession;
import tasks.DelayedTask;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ReminderVolumeRouter {

    public final ReminderAlarmPlaybackService service;

    /**
     * Returns the token of the reminder now playing; every trigger compares it with its own
     * session's token before it stops anything.
     */
    public final ServiceLookup tokenSupplier;

    /**
     * Invoked with a token to stop that reminder; the volume-key and volume-change paths call it
     * at most once per session.
     */
    public final ValueTransformer stopFn;

    /**
     * Main-looper handler that runs the session callbacks, the observer and the posted tasks;
     * release clears everything queued on it.
     */
    public final Handler handler;
    public final AudioManager audioManager;

    public MediaSession mediaSession;
    public VolumeObserver volumeObserver;
    /**
     * Session of the latest start, or null after release; a SessionCallback compares its own
     * session with this field to detect that it is stale.
     */
    public VolumeSession currentSession;

    public ReminderVolumeRouter(ReminderAlarmPlaybackService service, ServiceLookup tokenSupplier, ValueTransformer stopFn) {
        this.service = service;
        this.tokenSupplier = tokenSupplier;
        this.stopFn = stopFn;
        this.handler = new Handler(Looper.getMainLooper());
        this.audioManager = service.getSystemService(AudioManager.class);
    }

    /**
     * Runs on each settings change. It stores the new volumes whenever a snapshot succeeds, but
     * stops the reminder only when a previous baseline existed, the volumes differ, the session is
     * neither released nor fired, and the current token matches. For example, stored [5,8,5,5]
     * against new [4,8,5,5] fires once; a later change is ignored because fired is now set.
     */
    public static void signalChange(VolumeSession session, ReminderVolumeRouter router, String token) {
        ArrayList volumes = router.snapshotVolumes();
        String currentToken = (String) router.tokenSupplier.invoke();
        // A failed snapshot returns null and leaves the stored baseline untouched.
        if (volumes != null) {
            List previousVolumes = (List) session.volumes;
            session.volumes = CollectionsKt.toList(volumes);
            // A null previous baseline means the first successful snapshot only sets the baseline
            // and never fires.
            boolean changed = previousVolumes != null && !previousVolumes.equals(volumes);
            if (session.released || session.fired) {
                return;
            }

            if (Intrinsics.areEqual(currentToken, (String) session.token) && changed) {
                session.fired = true;
                router.stopFn.invoke(token);
            }
        }
    }

    /**
     * Marks the session released first, so queued tasks and observer callbacks that hold it become
     * no-ops. It then drops all handler work and unregisters the observer and the media session.
     * Cleanup failures are logged, not thrown, and every field is cleared even when a step fails,
     * so release can be called repeatedly.
     */
    public void release() {
        VolumeSession activeVolumeSession = this.currentSession;
        if (activeVolumeSession != null) {
            activeVolumeSession.released = true;
        }
        this.currentSession = null;
        // Passing null removes every queued callback and message, including the delayed task
        // posted by start.
        this.handler.removeCallbacksAndMessages(null);
        VolumeObserver observer = this.volumeObserver;
        if (observer != null) {
            try {
                this.service.getContentResolver().unregisterContentObserver(observer);
            } catch (RuntimeException e) {
                Log.w("ReminderVolume", "Observer cleanup failed", e);
            }
        }
        this.volumeObserver = null;
        MediaSession session = this.mediaSession;
        if (session != null) {
            try {
                session.setActive(false);
                session.release();
            } catch (RuntimeException e) {
                Log.w("ReminderVolume", "Session cleanup failed", e);
            }
        }
        this.mediaSession = null;
    }

    /**
     * Reads the alarm, music, ring and notification volumes in that fixed order. signalChange
     * compares the lists element by element, so the order must stay the same between snapshots.
     * Any runtime failure returns null rather than a partial list.
     */
    public ArrayList snapshotVolumes() {
        ArrayList volumes;
        try {
            Iterable streams = CollectionsKt.listOf(new Integer[]{
                    AudioManager.STREAM_ALARM,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.STREAM_RING,
                    AudioManager.STREAM_NOTIFICATION
            });
            volumes = new ArrayList(CollectionsKt.collectionSizeOrDefault(streams, 10));
            for (Number stream : (Iterable<Number>) streams) {
                volumes.add(this.audioManager.getStreamVolume(stream.intValue()));
            }
        } catch (RuntimeException e) {
            volumes = null;
        }
        return volumes;
    }

    public void start(String token, String reminderTitle) {
        Handler handler = this.handler;
        // Any earlier session is released before the new one is made, so callbacks for an earlier
        // token find a released or replaced session.
        release();
        ArrayList volumes = snapshotVolumes();
        VolumeSession volumeSession = new VolumeSession();
        volumeSession.token = token;
        // If the snapshot failed, the baseline stays null and the next successful snapshot only
        // sets it.
        Object baselineVolumes = null;
        if (volumes != null) {
            baselineVolumes = CollectionsKt.toList(volumes);
        }
        volumeSession.volumes = baselineVolumes;
        this.currentSession = volumeSession;

        // Media session setup is best effort: on failure the partial session is released and
        // cleared, and start goes on to register the observer.
        try {
            MediaSession session = new MediaSession(this.service, "WushiReminderStop");
            this.mediaSession = session;
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setCallback(new SessionCallback(volumeSession, this, token), handler);
            // Volume adjustments for this session are routed to the provider instead of changing a
            // local stream.
            session.setPlaybackToRemote(new RemoteVolumeProvider(volumeSession, this, token));
            session.setMetadata(new MediaMetadata.Builder().putString("android.media.metadata.TITLE", reminderTitle).build());
            // Stop and pause are advertised in a playing state; SessionCallback maps both of them
            // to stop.
            session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f).build());
            session.setActive(true);
        } catch (RuntimeException e) {
            MediaSession session = this.mediaSession;
            if (session != null) {
                session.release();
            }
            this.mediaSession = null;
            Log.w("ReminderVolume", "Media volume routing unavailable", e);
        }
        VolumeObserver observer = new VolumeObserver(volumeSession, this, token, handler);
        try {
            // Watches all of Settings.System, including descendant URIs; onChange is delivered
            // through the main-looper handler.
            this.service.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
            this.volumeObserver = observer;
        } catch (RuntimeException e) {
            Log.w("ReminderVolume", "Volume observer unavailable", e);
        }
        // The DelayedTask runs 250 ms later unless release, called directly or by the next start,
        // removes it first.
        handler.postDelayed(new DelayedTask(volumeSession, this, token), 250L);
    }
}
