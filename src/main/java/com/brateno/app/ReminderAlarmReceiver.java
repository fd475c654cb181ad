/*
 * Turns a scheduled-reminder broadcast into a notification or a playback-service start, then has
 * ReminderScheduler drop the fired entry. onReceive filters by action and calls showReminder. The
 * scheduler cleanup runs in a finally block, so it happens whether showing succeeded or threw.
 * showReminder rejects stale alarms, reads the content and sound settings from the extras, and
 * gets a channel from resolveChannelId. In ring and vibration modes it starts the playback
 * service, and posts the notification itself only if that start throws. Silent mode posts
 * directly. resolveChannelId maps the mode and the custom sound file to a fixed channel id and
 * creates that channel once on API 26 and later.
 */
package com.brateno.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import app.channel.ReminderScheduler;
import compat.Api26Helpers;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;

import access.RingtoneAccess;
import reminders.ReminderPlayback;

public final class ReminderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "com.brateno.app.SCHEDULED_REMINDER")) {
            return;
        }
        String id = intent.getStringExtra("id");
        // A missing id becomes empty, so the hash and removal calls below always get a non-null
        // string.
        if (id == null) id = "";
        long scheduledAt = intent.getLongExtra("scheduledAtMillis", 0L);
        // Logs how late the alarm fired. With no scheduledAtMillis extra the default 0 makes the
        // delay equal to the current epoch time.
        Log.i("ReminderPlayback", "Alarm received type=" + intent.getStringExtra("type") + " delayMs=" + (System.currentTimeMillis() - scheduledAt));
        try {
            showReminder(context, intent, id);
        } finally {
            try {
                // Alarms of type test stay in the schedule. A failure while removing is only
                // logged, so it cannot escape onReceive.
                if (!Intrinsics.areEqual(intent.getStringExtra("type"), "test")) {
                    ReminderScheduler.removeScheduled(context, id);
                }
            } catch (RuntimeException e) {
                Log.e("ReminderPlayback", "Unable to replenish alarm window", e);
            }
        }
    }

    public static void showReminder(Context context, Intent intent, String id) {
        long scheduledAt = intent.getLongExtra("scheduledAtMillis", 0L);
        long now = System.currentTimeMillis();
        // Only alarms that fired within the last two minutes are shown
        boolean isFresh = !(scheduledAt <= 0 || now < scheduledAt || now - scheduledAt > 120000L);
        // For scheduledAt 1,000,000 ms, a now of 1,100,000 passes (100,000 ≤ 120,000) but
        // 1,130,000 fails. A missing extra (0) or a clock still earlier than scheduledAt also
        // fails.
        if (!isFresh) {
            Log.i("ReminderPlayback", "Skipped expired or invalid alarm");
            return;
        }
        // On API 33 and later, nothing is shown or played without the notification permission,
        // though onReceive still removes the entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return;
        }
        String title = intent.getStringExtra("title");
        if (title == null) title = "";
        String body = intent.getStringExtra("body");
        if (body == null) body = "";
        String mode = intent.getStringExtra("mode");
        if (mode == null) mode = "silent";
        String soundCode = intent.getStringExtra("soundCode");
        if (soundCode == null) soundCode = "ringtone_1";
        // Built-in ringtones that are no longer unlocked fall back to the default one
        long premiumUntil = context.getSharedPreferences("builtin_ringtone_access", 0).getLong("premiumUntil", 0L);
        long accessCheckedAt = System.currentTimeMillis();
        // The custom code skips the access check. premiumUntil reads 0 when never stored, and the
        // resolved code is what reaches the channel lookup and the service.
        if (!soundCode.equals("custom") && !RingtoneAccess.isAllowed(soundCode, premiumUntil, accessCheckedAt)) {
            soundCode = "ringtone_1";
        }
        String customSoundPath = intent.getStringExtra("customSoundPath");
        if (customSoundPath == null) customSoundPath = "";

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Intrinsics.checkNotNull(manager);
        // Below API 26 the returned id goes unused, because the builder there takes no channel.
        String channelId = resolveChannelId(context, manager, mode, soundCode, customSoundPath);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        if (launchIntent != null) {
            // Clearing the sign bit keeps the request code non-negative, so a hash of -1 becomes
            // 2147483647. The same value is the notification id, so a repeat of one reminder id
            // replaces the earlier entry.
            contentIntent = PendingIntent.getActivity(context, id.hashCode() & 0x7fffffff, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Api26Helpers.create(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(contentIntent);

        // Before API 26, priority, sound and vibration are set on each notification. From API 26
        // they come from the channel instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            if (mode.equals("ring")) {
                android.net.Uri soundUri = null;
                // A custom sound is used only if its path names an existing regular file.
                // Otherwise the default alarm sound is used, then the default notification sound.
                if (soundCode.equals("custom") && !(customSoundPath == null || StringsKt.isBlank(customSoundPath))) {
                    File file = new File(customSoundPath);
                    if (file.isFile()) {
                        soundUri = android.net.Uri.fromFile(file);
                    }
                }
                if (soundUri == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (soundUri == null) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                builder.setSound(soundUri).setVibrate(new long[]{0});
            } else if (mode.equals("vibration")) {
                builder.setVibrate(new long[]{0, 350, 180, 350});
            } else {
                // Silent mode clears the sound and uses a zero-length vibration pattern.
                builder.setSound(null).setVibrate(new long[]{0});
            }
        }

        int notificationId = id.hashCode() & 0x7fffffff;
        // Ring and vibration hand the resolved values to the playback service, with type
        // defaulting to due. The built notification is posted on this path only when starting the
        // service fails.
        if (mode.equals("ring") || mode.equals("vibration")) {
            Intent serviceIntent = new Intent(context, ReminderAlarmPlaybackService.class);
            serviceIntent.putExtra("scheduledAtMillis", scheduledAt);
            serviceIntent.putExtra("id", id);
            String type = intent.getStringExtra("type");
            serviceIntent.putExtra("type", type == null ? "due" : type);
            serviceIntent.putExtra("title", title);
            serviceIntent.putExtra("body", body);
            serviceIntent.putExtra("mode", mode);
            serviceIntent.putExtra("soundCode", soundCode);
            serviceIntent.putExtra("customSoundPath", customSoundPath);
            try {
                // beginPlayback runs before the start and is undone by cancelPlayback if the start
                // throws. The fallback posts the notification with its text replaced by a message
                // saying playback was not allowed and asking the user to open the app and check
                // reminder permissions.
                ReminderPlayback.beginPlayback(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Api26Helpers.startPlaybackService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } catch (RuntimeException e) {
                ReminderPlayback.cancelPlayback();
                Log.e("ReminderPlayback", "Scheduled playback service blocked", e);
                String msg = "提醒已到，但系统未允许启动播放，请打开 App 检查提醒权限";
                manager.notify(notificationId, builder.setContentText(msg).setStyle(new Notification.BigTextStyle().bigText(msg)).build());
            }
        } else {
            manager.notify(notificationId, builder.build());
        }
    }

    /**
     * An existing channel is returned unchanged, so its settings are fixed when it is first
     * created; different settings need a different id.
     */
    public static String resolveChannelId(Context context, NotificationManager manager, String mode, String soundCode, String customSoundPath) {
        Intrinsics.checkNotNullParameter(context, "context");
        File customFile = null;
        // A custom path is considered only when soundCode is custom, and only if it names an
        // existing regular file.
        String customPathForSuffix = soundCode.equals("custom") ? customSoundPath : null;
        if (customPathForSuffix != null) {
            File f = new File(customPathForSuffix);
            if (f.isFile()) customFile = f;
        }
        String channelId;
        if (mode.equals("ring")) {
            if (customFile != null) {
                // Masking to an unsigned value keeps the suffix non-negative, so a hash of -1
                // gives 4294967295. Ring without a usable custom file falls back to the shared
                // unset channel.
                long hash = customFile.getAbsolutePath().hashCode() & 0xFFFFFFFFL;
                channelId = "todo_alarm_custom_" + hash + "_v8";
            } else {
                channelId = "todo_alarm_custom_unset_v8";
            }
        } else if (mode.equals("vibration")) {
            channelId = "todo_alarm_vibration_v7";
        } else {
            channelId = "todo_alarm_silent_v4";
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId;
        // Everything below runs only when the channel does not exist yet.
        if (manager.getNotificationChannel(channelId) != null) return channelId;

        String name;
        // User-visible channel names read "to-do items" followed by ring, vibrate or silent.
        if (mode.equals("ring")) name = "待办事项 · 响铃";
        else if (mode.equals("vibration")) name = "待办事项 · 震动";
        else name = "待办事项 · 静音";

        NotificationChannel channel = Api26Helpers.createChannel(channelId, name);
        Api26Helpers.configureChannel(channel);
        // Do Not Disturb bypass is requested for the channel of every mode.
        channel.setBypassDnd(true);

        if (mode.equals("ring")) {
            channel.setShowBadge(false);
            Api26Helpers.setChannelSound(channel);
        } else if (mode.equals("vibration")) {
            channel.setShowBadge(false);
            channel.setVibrationPattern(new long[]{0, 450, 180, 450, 180, 450});
            Api26Helpers.setChannelVibration(channel);
        } else {
            channel.setShowBadge(false);
            Api26Helpers.setChannelSound(channel);
        }

        manager.createNotificationChannel(channel);
        return channelId;
    }
}
