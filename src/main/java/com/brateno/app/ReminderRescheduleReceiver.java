/*
 * Rebuilds reminder alarms after boot, an app update, a clock or time-zone change, or a change in
 * exact-alarm permission. Stored reminders are parsed from shared preferences and their alarms
 * cancelled. Entries that are not more than a second in the future are dropped, and the rest are
 * saved back and scheduled again with the stored exact-alarm preference.
 */
package com.brateno.app;

import app.channel.ReminderSpec;
import app.channel.ReminderScheduler;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ReminderRescheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Set<String> acceptedActions = SetsKt.setOf("android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED", "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
        String action = intent.getAction();
        if (!acceptedActions.contains(action)) return;
        // A permission change is acted on only when exact alarms are now allowed. Below API 31 the
        // check is skipped and rescheduling proceeds.
        if (Intrinsics.areEqual(intent.getAction(), "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
            boolean canSchedule = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                canSchedule = context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
            }
            if (!canSchedule) return;
        }
        SharedPreferences storage = context.getSharedPreferences("scheduled_reminder_alarms", Context.MODE_PRIVATE);
        String stored = storage.getString("scheduled_reminders", null);
        List<ReminderSpec> reminders = ReminderScheduler.parseReminders(stored);
        boolean preferExact = storage.getBoolean("prefer_exact_alarm", false);
        // Cancellation covers at most the first 32 parsed reminders.
        ReminderScheduler.cancelAlarms(context, CollectionsKt.take(reminders, 32));
        List<ReminderSpec> future = new ArrayList<>();
        for (ReminderSpec item : reminders) {
            // With now at 10,000 ms, an item at 11,000 is dropped and one at 11,001 is kept, as is
            // anything earlier.
            if (item.scheduledAtMillis > System.currentTimeMillis() + 1000L) future.add(item);
        }
        // The pruned list is saved before scheduling, and scheduling gets an empty set as its last
        // argument.
        ReminderScheduler.saveReminders(context, future, preferExact);
        ReminderScheduler.scheduleReminders(context, future, preferExact, SetsKt.emptySet());
        ReminderScheduler.canScheduleExact(context);
    }
}
