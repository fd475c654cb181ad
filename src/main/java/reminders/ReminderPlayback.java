/*
 * Connects outside callers to the running ReminderAlarmPlaybackService through its static
 * instance, and manages a shared wake lock across the hand-off to that service. beginPlayback
 * acquires the lock, and either cancelPlayback or afterStartCommand releases it. Both take the
 * same class lock as beginPlayback, and a second release finds the field null and does nothing.
 */
package reminders;

import android.content.Context;
import android.os.PowerManager;

import com.brateno.app.ReminderAlarmPlaybackService;

import playback.PlaybackRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static helpers of ReminderAlarmPlaybackService: the reminder it is playing, stopping it by token,
 * and the wake lock that carries an alarm from ReminderAlarmReceiver into the service.
 */
public final class ReminderPlayback {
    private ReminderPlayback() {
    }

    /**
     * The reminder now ringing or vibrating (id, token, title, type, mode, warning), or null when the
     * service is not running or has no reminder.
     */
    public static Map currentAlarm() {
        ReminderAlarmPlaybackService service = ReminderAlarmPlaybackService.instance;
        // Both a missing service and a service without a current request give null.
        PlaybackRequest spec = service != null ? service.playbackState.current : null;
        if (spec == null) {
            return null;
        }
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> alarm = new LinkedHashMap<>();
        alarm.put("id", spec.id);
        alarm.put("token", spec.token);
        alarm.put("title", spec.title);
        alarm.put("type", spec.type);
        alarm.put("mode", spec.mode);
        alarm.put("warning", spec.warning);
        return alarm;
    }

    /**
     * Stops the reminder whose token matches. Boolean: whether it was stopped (false without a
     * running service).
     */
    public static Object stopActive(String token) {
        ReminderAlarmPlaybackService service = ReminderAlarmPlaybackService.instance;
        // Short-circuits, so without a service no token is looked at.
        return service != null && service.stopReminderByToken(token);
    }

    /**
     * Called by the receiver before it starts the service: a partial wake lock, capped at 30 s, keeps
     * the device awake until the service has handled the start (afterStartCommand) and taken its own
     * lock.
     */
    public static void beginPlayback(Context context) {
        synchronized (ReminderPlayback.class) {
            PowerManager.WakeLock wakeLock = ReminderAlarmPlaybackService.sharedWakeLock;
            // Created once and kept in the service's static field until released, so repeated
            // alarms reuse it.
            if (wakeLock == null) {
                PowerManager pm = context.getSystemService(PowerManager.class);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":ReminderStart");
                // Not reference-counted, so several acquires are undone by one release.
                wakeLock.setReferenceCounted(false);
                ReminderAlarmPlaybackService.sharedWakeLock = wakeLock;
            }
            // Each call re-arms the 30 s timeout, and once the timeout expires the lock is
            // released on its own.
            wakeLock.acquire(30000L);
        }
    }

    /**
     * Releases the hand-off wake lock when the service could not be started.
     */
    public static void cancelPlayback() {
        releaseSharedWakeLock();
    }

    /**
     * Releases the hand-off wake lock once onStartCommand has run.
     */
    public static void afterStartCommand() {
        releaseSharedWakeLock();
    }

    private static void releaseSharedWakeLock() {
        synchronized (ReminderPlayback.class) {
            PowerManager.WakeLock wakeLock = ReminderAlarmPlaybackService.sharedWakeLock;
            // Cleared before release so the next beginPlayback builds a fresh lock.
            ReminderAlarmPlaybackService.sharedWakeLock = null;
            // A lock whose timeout already expired is no longer held and is skipped.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
