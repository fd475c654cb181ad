/*
 * Stores reminders as a JSON array in shared preferences and mirrors the leading entries as
 * AlarmManager broadcasts to ReminderAlarmReceiver. removeScheduled parses the stored list, drops
 * one id and some past entries, saves the rest and schedules any newly included ones. cancelAll
 * cancels the leading alarms and deletes the stored keys. Both scheduling and cancelling rely on
 * buildPendingIntent producing matching intents. As a Flutter stream handler it feeds payloads to
 * one attached sink through the static listener and pendingValue.
 */
package app.channel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brateno.app.MainActivity;
import com.brateno.app.ReminderAlarmReceiver;

import io.flutter.plugin.common.EventChannel;
import kotlin.jvm.internal.Intrinsics;
import app.codec.ReminderCodec;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the reminder list in the "scheduled_reminder_alarms" preferences, but registers platform
 * alarms only for the entries in CollectionsKt.take(..., 32). It also holds one payload for a
 * listener that may attach later.
 */
public final class ReminderScheduler implements EventChannel.StreamHandler {
    /**
     * onListen and onCancel lock this instance, so deliver must also be called on it to share the
     * lock.
     */
    public static final ReminderScheduler INSTANCE = new ReminderScheduler();
    /**
     * Set by onListen and cleared by onCancel. While it is null, deliver buffers instead of
     * sending.
     */
    public static EventChannel.EventSink listener;
    /**
     * Holds at most one payload, replayed and cleared the next time a listener attaches.
     */
    public static Object pendingValue;

    public static final void removeScheduled(Context appContext, String id) {
        Intrinsics.checkNotNullParameter(appContext, "context");
        SharedPreferences preferences = appContext.getSharedPreferences("scheduled_reminder_alarms", Context.MODE_PRIVATE);
        // The stored exact-alarm choice is kept, so the rewritten list is saved with the same
        // setting.
        boolean preferExact = preferences.getBoolean("prefer_exact_alarm", false);
        // If the stored value cannot be parsed, this is empty and the save below writes an empty
        // array.
        List<ReminderSpec> oldReminders = parseReminders(preferences.getString("scheduled_reminders", null));
        List<ReminderOccurrence> occurrences = new ArrayList(CollectionsKt.collectionSizeOrDefault(oldReminders, 10));
        for (ReminderSpec spec : oldReminders) {
            occurrences.add(new ReminderOccurrence(spec.id, spec.scheduledAtMillis));
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Keep the other reminders that are within the limited set or still upcoming.
        ArrayList keptOccurrences = new ArrayList();
        for (Object item : occurrences) {
            ReminderOccurrence reminderOccurrence = (ReminderOccurrence) item;
            // An entry survives when its id differs from id and it is either among the first 32 or
            // still in the future. With 40 stored reminders, a past one at position 35 is dropped
            // while a past one at position 5 stays.
            if (!Intrinsics.areEqual(reminderOccurrence.id, id) && (CollectionsKt.take(occurrences, 32).contains(reminderOccurrence) || reminderOccurrence.atMillis > currentTimeMillis)) {
                keptOccurrences.add(item);
            }
        }
        ArrayList keptIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(keptOccurrences, 10));
        for (ReminderOccurrence occurrence : (List<ReminderOccurrence>) keptOccurrences) {
            keptIds.add(occurrence.id);
        }
        // Filtering by id keeps the stored order, and every duplicate of a kept id survives.
        Set<String> keys = CollectionsKt.toSet(keptIds);
        ArrayList remaining = new ArrayList();
        for (Object reminder : oldReminders) {
            if (keys.contains(((ReminderSpec) reminder).id)) {
                remaining.add(reminder);
            }
        }
        saveReminders(appContext, remaining, preferExact);
        // Ids that already had alarms are passed on as skipped, so only reminders that move into
        // the first 32 after the removal get new alarms.
        Iterable<ReminderSpec> previouslyScheduled = CollectionsKt.take(oldReminders, 32);
        ArrayList<String> scheduledIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(previouslyScheduled, 10));
        for (ReminderSpec spec : previouslyScheduled) {
            scheduledIds.add(spec.id);
        }
        scheduleReminders(appContext, remaining, preferExact, CollectionsKt.toSet(scheduledIds));
    }

    public static final boolean canScheduleExact(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "context");
        // Before API level S there is no exact-alarm permission to check, so the answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || appContext.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    public static final void cancelAll(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "context");
        List<ReminderSpec> reminders = parseReminders(appContext.getSharedPreferences("scheduled_reminder_alarms", Context.MODE_PRIVATE).getString("scheduled_reminders", null));
        // scheduleReminders registers alarms only for the first 32 entries of a list, so only
        // those are looked up here.
        cancelAlarms(appContext, CollectionsKt.take(reminders, 32));
        SharedPreferences preferences = appContext.getSharedPreferences("scheduled_reminder_alarms", Context.MODE_PRIVATE);
        // With both keys gone, a later parseReminders returns an empty list and the exact flag
        // reads as false.
        preferences.edit().remove("scheduled_reminders").remove("prefer_exact_alarm").apply();
    }

    public static final void cancelAlarms(Context appContext, List<ReminderSpec> specs) {
        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        for (ReminderSpec spec : specs) {
            // FLAG_NO_CREATE finds an existing matching intent or returns null, so nothing is
            // created just to be cancelled.
            PendingIntent pendingIntent = buildPendingIntent(appContext, spec, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }

    /**
     * Matching ignores extras and uses action, component and request code. A given id always maps
     * to the same code, so rescheduling replaces and cancelling finds the earlier alarm.
     * FLAG_IMMUTABLE is always added.
     */
    public static final PendingIntent buildPendingIntent(Context appContext, ReminderSpec spec, int extraFlags) {
        Intent intent = new Intent(appContext, ReminderAlarmReceiver.class).setAction("com.brateno.app.SCHEDULED_REMINDER");
        intent.putExtra("scheduledAtMillis", spec.scheduledAtMillis);
        intent.putExtra("id", spec.id);
        intent.putExtra("title", spec.title);
        intent.putExtra("body", spec.body);
        intent.putExtra("mode", spec.mode);
        intent.putExtra("soundCode", spec.soundCode);
        intent.putExtra("customSoundPath", spec.customSoundPath);
        intent.putExtra("scheduleKey", spec.scheduleKey);
        intent.putExtra("type", spec.type);
        // Every "test" reminder shares request code -1001, so they replace each other. Other ids
        // use their hash with the sign bit cleared: a hash of -5 gives 2147483643.
        return PendingIntent.getBroadcast(appContext, spec.type.equals("test") ? -1001 : spec.id.hashCode() & Integer.MAX_VALUE, intent, extraFlags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The whole stored list and the exact flag are replaced together; apply writes asynchronously.
     */
    public static final void saveReminders(Context appContext, List<ReminderSpec> specs, boolean useExactAlarm) {
        try {
            JSONArray array = new JSONArray();
            for (ReminderSpec reminderSpec : specs) {
                JSONObject object = new JSONObject();
                object.put("id", reminderSpec.id);
                object.put("title", reminderSpec.title);
                object.put("body", reminderSpec.body);
                object.put("scheduledAtMillis", reminderSpec.scheduledAtMillis);
                object.put("mode", reminderSpec.mode);
                object.put("soundCode", reminderSpec.soundCode);
                object.put("customSoundPath", reminderSpec.customSoundPath);
                object.put("scheduleKey", reminderSpec.scheduleKey);
                object.put("type", reminderSpec.type);
                array.put(object);
            }
            SharedPreferences preferences = appContext.getSharedPreferences("scheduled_reminder_alarms", Context.MODE_PRIVATE);
            preferences.edit().putString("scheduled_reminders", array.toString()).putBoolean("prefer_exact_alarm", useExactAlarm).apply();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Null, blank or unparsable input yields an empty list, and so does any bad entry, which
     * discards the whole list. An empty array yields an empty list; otherwise the list is
     * read-only.
     */
    public static final List<ReminderSpec> parseReminders(String json) {
        if (json != null) {
            try {
                if (!StringsKt.isBlank(json)) {
                    JSONArray array = new JSONArray(json);
                    List<ReminderSpec> list = CollectionsKt.createListBuilder(10);
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject object = array.getJSONObject(i);
                        Intrinsics.checkNotNullExpressionValue(object, "getJSONObject(...)");
                        list.add(ReminderCodec.fromJson(object));
                    }
                    return CollectionsKt.build(list);
                }
            } catch (Exception e) {
                return CollectionsKt.emptyList();
            }
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Sets the file's modification time to the later of now and one past the newest time among the
     * other files, placing it at or after all of them. With now 1000 and others at 1000 and 1500
     * the result is 1501. With no others it is now. Returns the result of setLastModified.
     */
    public static final boolean bumpLastModified(File file, ArrayList<File> othersToCompare) {
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList others = new ArrayList();
        for (Object other : othersToCompare) {
            // Leaves out the target file itself, so its own old time does not count.
            if (!Intrinsics.areEqual((File) other, file)) {
                others.add(other);
            }
        }
        Iterator it = others.iterator();
        Long newest = null;
        if (it.hasNext()) {
            Long latest = ((File) it.next()).lastModified();
            while (it.hasNext()) {
                Long candidate = ((File) it.next()).lastModified();
                // Keeps the largest lastModified seen so far; newest stays null only when there
                // are no other files.
                if (latest.compareTo(candidate) < 0) {
                    latest = candidate;
                }
            }
            newest = latest;
        }
        return file.setLastModified(Math.max(currentTimeMillis, (newest != null ? newest.longValue() : 0L) + 1));
    }

    public static final void scheduleReminders(Context appContext, List<ReminderSpec> specs, boolean preferExact, Set<String> alreadyScheduledIds) {
        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        boolean canScheduleExact = canScheduleExact(appContext);
        // Only the first 32 reminders ever get alarms; entries past that stay stored but
        // unscheduled.
        Iterator<ReminderSpec> it = CollectionsKt.take(specs, 32).iterator();
        while (it.hasNext()) {
            ReminderSpec spec = it.next();
            // An id that already has an alarm is skipped, so an alarm the caller reports as
            // existing is not re-registered.
            if (!alreadyScheduledIds.contains(spec.id)) {
                // FLAG_UPDATE_CURRENT makes an existing alarm intent take the new extras.
                PendingIntent pendingIntent = buildPendingIntent(appContext, spec, PendingIntent.FLAG_UPDATE_CURRENT);
                if (pendingIntent != null) {
                    Intrinsics.checkNotNull(alarmManager);
                    // The alarm-clock path runs only when exact alarms are allowed and either
                    // exact is preferred or the mode is "ring" or "vibration". A "ring" reminder
                    // uses it while exact alarms are allowed, and setAndAllowWhileIdle otherwise.
                    scheduleAlarm(appContext, alarmManager, spec, pendingIntent, canScheduleExact && (preferExact || spec.mode.equals("ring") || spec.mode.equals("vibration")));
                }
            }
        }
    }

    /**
     * setAlarmClock fires exactly and shows the alarm to the user. Its show intent opens the
     * launcher activity, falling back to MainActivity.
     */
    public static final void scheduleAlarm(Context appContext, AlarmManager alarmManager, ReminderSpec spec, PendingIntent pendingIntent, boolean useAlarmClock) {
        if (useAlarmClock) {
            Intent launchIntentForPackage = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            if (launchIntentForPackage == null) {
                launchIntentForPackage = new Intent(appContext, MainActivity.class);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every alarm clock shares one show
            // intent, refreshed on each call.
            PendingIntent showIntent = PendingIntent.getActivity(appContext, 0, launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(spec.scheduledAtMillis, showIntent), pendingIntent);
            return;
        }
        // RTC_WAKEUP takes wall-clock time. The alarm may fire late but still runs in idle mode.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, spec.scheduledAtMillis, pendingIntent);
    }

    /**
     * While no listener is attached, only the latest payload is kept and an undelivered one is
     * overwritten. This locks this, which matches onListen and onCancel only when called on INSTANCE.
     */
    public final void deliver(Map payload) {
        synchronized (this) {
            if (listener == null) {
                pendingValue = payload;
            } else {
                EventChannel.EventSink sink = listener;
                if (sink != null) {
                    // A listener set between the null check and this line still receives the
                    // payload, because onListen and onCancel must wait for the lock.
                    sink.success(payload);
                }
            }
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        // Any buffered payload goes to the new sink once, before later deliveries, and is then
        // cleared.
        synchronized (INSTANCE) {
            listener = sink;
            Object pending = pendingValue;
            if (pending != null) {
                sink.success(pending);
                pendingValue = null;
            }
        }
    }

    @Override
    public void onCancel(Object arguments) {
        synchronized (INSTANCE) {
            // From now on deliver buffers again until the next onListen.
            listener = null;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the cast is erased, the original checked exception leaves the method unwrapped.
        throw (T) thrown;
    }
}
