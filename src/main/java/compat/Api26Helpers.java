/*
 * Wraps notification channel, notification builder, foreground service, receiver, audio-focus and
 * vibration calls of newer API levels, one call per method.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;

/**
 * API-level helpers of the notification, service, audio-focus and vibration calls (26 and up).
 * The listening player posts on its own channel; reminders make theirs per mode.
 */
public final class Api26Helpers {
    public static final String LISTENING_CHANNEL_ID = "wushi_listening_playback";

    public static NotificationChannel createChannel() {
        // Low importance means the notification shows without sound or a heads-up popup.
        return new NotificationChannel(LISTENING_CHANNEL_ID, "收听播放", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createChannel(String channelId, String name) {
        // High importance lets a reminder appear as a heads-up notification.
        return new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        // Full notification content is shown on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /** The reminder service plays the sound itself, so channels carry none. */
    public static void setChannelSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** Vibration-only reminders make no sound either. */
    public static void setChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setSound(null, null);
    }

    /**
     * On these API levels a notification needs a channel id, which must match a channel created
     * earlier.
     */
    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        return create(context, LISTENING_CHANNEL_ID);
    }

    public static void startPlaybackService(Context context, Intent intent) {
        // A service started this way must call startForeground shortly after, or the system stops
        // it.
        context.startForegroundService(intent);
    }

    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Not exported, so broadcasts sent by other apps are not delivered to this receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        // AUDIOFOCUS_GAIN asks for focus of unknown duration rather than a transient one.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Spoken content pauses rather than ducks. */
    public static AudioFocusRequest.Builder prepareFocusRequest(AudioFocusRequest.Builder builder) {
        return builder.setWillPauseWhenDucked(true);
    }

    public static void abandonAudioFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    /** Repeats from the start until cancelled, like vibrate(pattern, 0). */
    public static VibrationEffect createWaveform(long[] pattern) {
        // The pattern alternates off and on durations, starting with the delay before the first
        // vibration.
        return VibrationEffect.createWaveform(pattern, 0);
    }
}
