/*
 * Runs one reminder alarm at a time as a foreground service, either ringing audio or vibrating,
 * and ends it by stop intent, timeout or audio failure. A start intent is accepted only within two
 * minutes of its scheduled time; it then releases whatever the previous alarm held, posts a
 * notification, takes a wake lock and starts sound or deferred vibration. Each accepted alarm gets
 * a random token stored in the shared playback state, and stop intents, timeouts and player
 * callbacks act only while their token still matches it. All timers run on one main-thread
 * handler, so releaseResources can cancel every pending callback at once.
 */
package com.brateno.app;

import kotlin.text.StringsKt;

import audio.BuiltinAudioUtils;

import runnables.DelayedRunnable;

import app.channel.CompletionStopListener;
import app.channel.DelayedAlarmTask;
import app.channel.ErrorFallbackListener;
import playback.PlaybackRequest;
import app.channel.PreparedListener;
import app.channel.ReminderPlaybackState;
import app.channel.ReminderVolumeRouter;
import app.channel.ServiceLookup;
import app.channel.TaskRunnable;
import app.channel.ValueTransformer;

import compat.Api26Helpers;

import reminders.ReminderPlayback;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public final class ReminderAlarmPlaybackService extends Service {
    private static final String ACTION_STOP = "com.brateno.app.STOP_REMINDER_PLAYBACK";

    /**
     * Public so listener and task objects built with this service can read and swap the current
     * request and its started flag; a null current means no alarm is active.
     */
    public final ReminderPlaybackState playbackState = new ReminderPlaybackState();
    /**
     * Bound to the main looper, so timeouts, deferred vibration and wake-lock follow-ups run on
     * the same thread as the service callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    /**
     * Zero means no notification is posted; otherwise it is derived from the item id and also
     * serves as the PendingIntent request code.
     */
    public int notificationId;
    public Notification notification;
    public PowerManager.WakeLock wakeLock;
    public DelayedAlarmTask timeoutTask;
    /**
     * Wall-clock time from the intent, while deadlineMillis is on the elapsedRealtime clock, so
     * the deadline is not shifted by changes to the system clock.
     */
    public long scheduledAtMillis;
    public long deadlineMillis;
    public ReminderVolumeRouter volumeRouter;

    public static ReminderAlarmPlaybackService instance;
    public static PowerManager.WakeLock sharedWakeLock;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points at this object, so a newer instance is
        // never unset by an older one.
        instance = this;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The finally makes ReminderPlayback.afterStartCommand run even when handling throws.
            handleStartCommand(intent, startId);
        } finally { ReminderPlayback.afterStartCommand(); }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    public final void handleStartCommand(Intent intent, int startId) {
        // Checked before the null-intent case; a null intent yields a null action, which does not
        // match. A missing token becomes an empty string, which cannot equal a null current token,
        // so nothing is stopped.
        if (ACTION_STOP.equals(intent != null ? intent.getAction() : null)) {
            stopReminderByToken(intent.getStringExtra("token") != null ? intent.getStringExtra("token") : "");
            // stopSelfResult stops the service only if startId is still the latest start, and only
            // when no alarm remains.
            if (playbackState.current == null) {
                stopSelfResult(startId);
            }
            return;
        }

        if (intent == null) {
            stopSelfResult(startId);
            return;
        }

        long intentScheduledAt = intent.getLongExtra("scheduledAtMillis", 0);
        long now = System.currentTimeMillis();
        // Example: scheduled at 1000 ms, a start at 121000 ms passes (difference 120000) but
        // 121001 ms is skipped, as is any start before the scheduled time or without one.
        if (intentScheduledAt > 0 && now >= intentScheduledAt && now - intentScheduledAt <= 120000L) {
            String itemId = intent.getStringExtra("id");
            if (itemId == null) itemId = "";
            // Clears the previous alarm's callbacks, wake lock, vibration and player before this
            // one is set up.
            releaseResources();

            if (notificationId != 0) {
                getSystemService(NotificationManager.class).cancel(notificationId);
            }
            // Masking clears the sign bit, so a hash of -5 gives 2147483643; a masked result of 0
            // becomes 1, because 0 marks no notification and Android rejects 0 as a foreground id.
            notificationId = 0x7fffffff & itemId.hashCode();
            if (notificationId < 1) notificationId = 1;
            String mode = intent.getStringExtra("mode");
            if (mode == null) mode = "silent";
            String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "";
            String body = intent.getStringExtra("body") != null ? intent.getStringExtra("body") : "";
            String soundCode = intent.getStringExtra("soundCode") != null ? intent.getStringExtra("soundCode") : "custom";
            String customSoundPath = intent.getStringExtra("customSoundPath") != null ? intent.getStringExtra("customSoundPath") : "";

            // Any mode other than ring or vibration, including the silent default, leaves the
            // foreground state and stops without alerting.
            if (!mode.equals("ring") && !mode.equals("vibration")) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelfResult(startId);
            } else {
                String type = intent.getStringExtra("type");
                if (type == null) type = "due";
                // A fresh token per accepted request lets callbacks still pending from an earlier
                // alarm detect that they are stale.
                String token = UUID.randomUUID().toString();
                PlaybackRequest request = new PlaybackRequest(itemId, token, title, type, mode, "");
                playbackState.current = request;
                playbackState.started = false;
                String actionText = mode.equals("ring")
                        ? "响铃可手动结束，也可按音量+或-键结束"
                        : "按音量加减键结束本次提醒；2 分钟后自动结束";
                scheduledAtMillis = intent.getLongExtra("scheduledAtMillis", 0);
                deadlineMillis = SystemClock.elapsedRealtime() + 120000L;

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                String channelId = ReminderAlarmReceiver.resolveChannelId(this, notificationManager, mode, soundCode, customSoundPath);
                // Must come after notificationId is set, since it is used as the request code.
                PendingIntent stopIntent = createStopIntent(token);
                Intent openIntent = new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class);
                openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent openPendingIntent = PendingIntent.getActivity(this, notificationId, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The public version is what the lock screen shows, with generic text, while the
                // full private notification keeps the title and body.
                Notification publicNotification = buildNotification(
                        createNotificationBuilder(channelId).setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(openPendingIntent),
                        "五时提醒", "闹铃提醒进行中", stopIntent, "闹铃提醒进行中").build();
                Notification.Builder builder = createNotificationBuilder(channelId)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setPublicVersion(publicNotification)
                        .setContentIntent(openPendingIntent);

                boolean interactive = getSystemService(PowerManager.class).isInteractive();
                boolean locked = getSystemService(KeyguardManager.class).isKeyguardLocked();
                // A full-screen activity is attached only when the device is locked or not
                // interactive. Its data URI carries the token, so PendingIntents for different
                // alarms are not merged.
                if (locked || !interactive) {
                    Intent activityIntent = new Intent(this, ReminderAlarmActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.setData(Uri.parse("brateno://active-reminder/" + token));
                    activityIntent.putExtra("token", token);
                    PendingIntent fullScreenIntent = PendingIntent.getActivity(this, notificationId, activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setFullScreenIntent(fullScreenIntent, true);
                }

                // Only advance reminders with a non-blank body show the body above the action
                // hint; all others show just the hint.
                String message = type.equals("advance") && !StringsKt.isBlank(body) ? body + "\n" + actionText : actionText;
                notification = buildNotification(builder, title, message, stopIntent, actionText).build();
                startForeground(notificationId, notification);
                // Runs after current is set, because acquireWakeLock does nothing while no request
                // is active.
                acquireWakeLock();

                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                timeoutTask = new DelayedAlarmTask(this, token, 0);
                // Starts the two-minute timeout for this token; releaseResources or a later start
                // drops it from the handler.
                handler.postDelayed(timeoutTask, 120000L);

                Log.i("ReminderPlayback", "Started reminder mode=" + mode);

                if (mode.equals("ring")) {
                    // A custom file is used only when soundCode is custom, the path is non-blank
                    // and it names an existing regular file.
                    File file = !soundCode.equals("custom") || StringsKt.isBlank(customSoundPath) ? null : new File(customSoundPath);
                    if (file != null && !file.isFile()) file = null;
                    // Sound is picked in order: the built-in sound for soundCode, the custom file,
                    // the built-in ringtone_1, the system default alarm, then the default
                    // notification; if all are null the failure notice is shown.
                    Uri sound = BuiltinAudioUtils.resolveSoundUri(this, soundCode);
                    if (sound == null && file != null) {
                        sound = Uri.fromFile(file);
                    }
                    if (sound == null) {
                        sound = BuiltinAudioUtils.resolveSoundUri(this, "ringtone_1");
                    }
                    if (sound == null) {
                        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }
                    if (sound == null) {
                        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    if (sound == null) {
                        showAudioFailure();
                    } else {
                        // useCustom is true whenever a valid custom file exists, even if a
                        // built-in sound was resolved first.
                        playAlarmSound(file != null, sound);
                    }
                } else if (mode.equals("vibration")) {
                    // Vibration is deferred 150 ms on the handler, so a stop or release before
                    // then removes it with all other callbacks.
                    handler.postDelayed(new TaskRunnable(this, request, title, 7), 150);
                }
            }
        } else {
            Log.i("ReminderPlayback", "Skipped expired playback request");
            if (playbackState.current == null) {
                stopSelfResult(startId);
            }
        }
    }

    @Override
    public final void onDestroy() {
        releaseResources();
        PlaybackRequest current = playbackState.current;
        if (current != null) {
            String token = current.token;
            // The token is compared again before clearing, so only a request still current is
            // removed.
            PlaybackRequest latest = playbackState.current;
            if (Objects.equals(latest != null ? latest.token : null, token)) {
                playbackState.current = null;
            }
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public final void acquireWakeLock() {
        if (playbackState.current == null) return;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":ReminderPlayback");
            // Not reference-counted, so repeated acquires on each new alarm do not stack and one
            // release frees it; the 120000 ms timeout releases it on its own after two minutes.
            wakeLock.setReferenceCounted(false);
            this.wakeLock = wakeLock;
        }
        wakeLock.acquire(120000L);
        handler.postDelayed(new DelayedRunnable(4, this), 60000L);
    }

    public final Notification.Builder createNotificationBuilder(String notificationChannelId) {
        // From Android O the builder is created for the channel; older versions set high priority
        // instead. Ongoing keeps it from being swiped away, and only-alert-once stops re-alerting
        // when showAudioFailure reposts it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Api26Helpers.create(this, notificationChannelId)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH))
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
    }

    public final void showAudioFailure() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            mediaPlayer = null;
            player.setOnErrorListener(null);
            player.release();
        }
        // With no active request only the player is dropped and nothing is reposted.
        PlaybackRequest current = playbackState.current;
        if (current == null) {
            return;
        }
        String token = current.token;

        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        // The two-minute timeout is restarted from the moment of failure, so the failure notice
        // stays for the full window.
        timeoutTask = new DelayedAlarmTask(this, token, 0);
        handler.postDelayed(timeoutTask, 120000L);
        PlaybackRequest revised = playbackState.current;
        if (Objects.equals(revised != null ? revised.token : null, token)) {
            // The started flag is reset and current is replaced by a copy carrying the failure
            // message, keeping the same id, token, title, type and mode.
            playbackState.started = false;
            PlaybackRequest toEdit = playbackState.current;
            playbackState.current = toEdit != null ? new PlaybackRequest(toEdit.id, toEdit.token, toEdit.title, toEdit.type, toEdit.mode,
                    "音频无法播放，本次提醒将在 2 分钟后自动结束，也可手动结束。") : null;
        }

        if (notification != null) {
            // Rebuilds from the posted notification, keeping its channel and intents, then reposts
            // under the same id so the alarm notification is replaced.
            Notification.Builder builder = Notification.Builder.recoverBuilder(this, notification);
            PendingIntent stopIntent = createStopIntent(token);
            notification = buildNotification(builder, current.title,
                    "音频无法播放，本次提醒将在 2 分钟后自动结束，也可手动结束。", stopIntent,
                    "音频无法播放，本次提醒将在 2 分钟后自动结束，也可手动结束。").build();
            getSystemService(NotificationManager.class).notify(notificationId, notification);
        }
    }

    public final void playAlarmSound(boolean useCustom, Uri sound) {
        PlaybackRequest current = playbackState.current;
        if (current == null) return;
        String token = current.token;
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Stored before preparing so releaseResources and showAudioFailure can reach a player that
        // is still preparing.
        this.mediaPlayer = mediaPlayer;
        mediaPlayer.setLooping(false);
        // USAGE_ALARM routes playback to the alarm stream, and the wake mode keeps the CPU running
        // while audio plays.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(new PreparedListener(this, token));
        mediaPlayer.setOnCompletionListener(new CompletionStopListener(this, token));
        mediaPlayer.setOnErrorListener(new ErrorFallbackListener(this, useCustom, sound));
        try {
            mediaPlayer.setDataSource(this, sound);
            // prepareAsync returns at once; playback continues in the prepared listener, which is
            // keyed to this token.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("ReminderPlayback", "Unable to prepare alarm audio", e);
            mediaPlayer.release();
            // The field is cleared only if it still holds this player, so a newer player stored
            // meanwhile is kept.
            if (this.mediaPlayer == mediaPlayer) {
                this.mediaPlayer = null;
            }
            Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (fallback == null) fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Falls back only from a custom sound, and the retry passes useCustom false, so there
            // is at most one retry: a failing custom file tries the default alarm, and if that
            // also throws the failure notice is shown.
            if (useCustom && fallback != null && !fallback.equals(sound)) {
                playAlarmSound(false, fallback);
            } else {
                showAudioFailure();
            }
        }
    }

    public final Notification.Builder buildNotification(Notification.Builder builder, String title, String text,
                                           PendingIntent stopIntent, String actionText) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.reminder_playback_notification);
        contentView.setTextViewText(R.id.title, title);
        contentView.setTextViewText(R.id.body, text);
        contentView.setTextViewText(R.id.action, "结束");
        contentView.setContentDescription(R.id.action, "结束本次提醒");
        contentView.setOnClickPendingIntent(R.id.action, stopIntent);
        // The custom view with the stop button is used for the expanded and heads-up layouts,
        // while the collapsed text shows actionText rather than the message.
        return builder
                .setContentTitle(title)
                .setContentText(actionText)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomBigContentView(contentView)
                .setCustomHeadsUpContentView(contentView);
    }

    public final PendingIntent createStopIntent(String token) {
        Intent stopIntent = new Intent(this, ReminderAlarmPlaybackService.class);
        stopIntent.setAction(ACTION_STOP);
        // The token in the data URI keeps stop intents for different alarms distinct, and
        // FLAG_UPDATE_CURRENT refreshes the token extra when the request code is reused.
        stopIntent.setData(Uri.parse("brateno://stop-reminder/" + token));
        stopIntent.putExtra("token", token);
        return PendingIntent.getService(this, notificationId, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final boolean isPlaybackValid() {
        PlaybackRequest current = playbackState.current;
        if (current == null) return false;
        String token = current.token;
        // Once playback has started the callback stays valid; otherwise it must fall inside the two-minute window.
        boolean pendingStart = current != null && Objects.equals(token, current.token) && !playbackState.started;
        if (!pendingStart) {
            return true;
        }
        long scheduledAt = scheduledAtMillis;
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // Both clocks must pass: deadlineMillis is elapsedRealtime at start plus 120000, and the
        // check is strict, so a callback at exactly that deadline is rejected.
        boolean valid = scheduledAt > 0 && now >= scheduledAt && now - scheduledAt <= 120000L
                && elapsed < deadlineMillis;
        if (!valid) {
            Log.i("ReminderPlayback", "Skipped expired deferred audio/vibration callback");
            // An expired callback ends the whole alarm, not just the callback.
            stopReminderByToken(token);
        }
        return valid;
    }

    public final boolean stopReminderByToken(String token) {
        PlaybackRequest current = playbackState.current;
        if (!Objects.equals(current != null ? current.token : null, token)) {
            return false;
        }
        // Clearing current first makes later checks such as acquireWakeLock and isPlaybackValid
        // treat the alarm as gone while resources are released.
        playbackState.current = null;
        releaseResources();
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(notificationId);
        notificationId = 0;
        notification = null;
        // Unlike stopSelfResult, this stops the service whatever starts are pending. The return
        // value reports whether the token matched.
        stopSelf();
        return true;
    }

    public final void applyVolumeControls(String token, String reminderTitle) {
        PlaybackRequest current = playbackState.current;
        if (!Objects.equals(current != null ? current.token : null, token)) {
            return;
        }
        try {
            ReminderVolumeRouter router = this.volumeRouter;
            if (router == null) {
                // Created once and kept; releaseResources only calls release on it, so later
                // alarms reuse the same router.
                router = new ReminderVolumeRouter(this, new ServiceLookup(4, this), new ValueTransformer(0, this));
                this.volumeRouter = router;
            }
            router.start(token, reminderTitle);
        } catch (RuntimeException error) {
            Log.w("ReminderPlayback", "Optional volume controls unavailable; alarm remains active", error);
        }
    }

    public final Vibrator getVibrator() {
        // From Android S the default vibrator comes from VibratorManager; earlier versions use the
        // vibrator system service, and null is returned when neither is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = getSystemService(VibratorManager.class);
            return manager != null ? manager.getDefaultVibrator() : null;
        }
        Object service = getSystemService("vibrator");
        return service instanceof Vibrator ? (Vibrator) service : null;
    }

    public final void releaseResources() {
        if (volumeRouter != null) {
            volumeRouter.release();
        }
        // Removes every pending callback and message, including the timeout, deferred vibration
        // and wake-lock follow-up.
        handler.removeCallbacksAndMessages(null);
        timeoutTask = null;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Nulled so the next acquireWakeLock creates a fresh lock.
        wakeLock = null;
        Vibrator vibrator = getVibrator();
        if (vibrator != null) {
            vibrator.cancel();
        }
        MediaPlayer player = mediaPlayer;
        // The field is cleared before stopping, so no code that reads mediaPlayer afterwards sees
        // a player being torn down.
        mediaPlayer = null;
        if (player != null) {
            try {
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                // isPlaying or stop can throw IllegalStateException in some player states; it is
                // ignored and release still runs in the finally.
                if (player.isPlaying()) player.stop();
            } catch (IllegalStateException ignored) {
            } finally {
                player.release();
            }
        }
    }
}
