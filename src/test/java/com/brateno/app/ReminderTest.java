/*
 * Drives the reminders method channel, the alarm receiver and the reschedule receiver under
 * Robolectric, and checks their replies, the alarms held by the shadow AlarmManager, the JSON list
 * kept in shared preferences, posted notifications, and started activities and services. Each test
 * sends method calls through the Dart helper, then moves the clock with
 * ShadowSystemClock.advanceBy and fires alarms so the receivers run on the main looper. The
 * j-numbered short tests cover one job each, and the later tests cover that job's branches. Setup
 * grants the notification permission before every test, so any denial is set inside the test
 * itself.
 */
package com.brateno.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import app.channel.ReminderSpec;
import app.codec.Utf8Encoder;

import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Reminders channel, alarm receiver, reschedule receiver. The reminder classes are instrumented so their
 * System.currentTimeMillis() reads Robolectric's clock (now()), which moves only by ShadowSystemClock.advanceBy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.brateno.app.Reminder", "app.channel.Reminder"})
public class ReminderTest {
    private static final String CH = "com.brateno.app/reminders";
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    // Replaced in setUp, so each test starts with a fresh helper and activity.
    private Dart dart;

    @Before
    public void setUp() {
        // Granted by default so the plain path schedules; refusal tests call denyPermissions
        // themselves.
        shadowOf(app).grantPermissions(POST);
        dart = new Dart();
    }

    // A success reply comes back as a one-element list, which ok unwraps; an error comes back as a
    // three-element list of code, message and details, as j3 checks.
    private Object call(String method, Object arguments) {
        return dart.call(CH, method, arguments);
    }

    // Expected trigger times are written as offsets from this value, e.g. now + 60_000 for one
    // minute ahead, and compared with triggerAtTime exactly.
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    // Returns a mutable map so tests can add title or soundCode; mode is left out when null so the
    // channel's default applies, which is silent as j1WindowBoundary shows.
    private static Map<String, Object> rem(String id, long at, String mode) {
        Map<String, Object> m = new HashMap<>(Map.of("id", id, "scheduledAtMillis", at));
        if (mode != null) m.put("mode", mode);
        return m;
    }

    // singletonList accepts null, which List.of does not, so one(null) can express cancelAll's
    // null result.
    private static List<Object> one(Object value) {
        return Collections.singletonList(value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Fails if the reply is an error triple rather than a single result.
    private static Map<?, ?> ok(Object reply) {
        assertEquals(1, ((List<?>) reply).size());
        return (Map<?, ?>) ((List<?>) reply).get(0);
    }

    // preferExactAlarm is always false here; the premiumRingtonesUntil value is read back from the
    // builtin_ringtone_access preferences.
    private Object schedule(List<?> reminders, boolean enabled) {
        return call("schedule", Map.of("enabled", enabled, "reminders", reminders, "preferExactAlarm", false, "premiumRingtonesUntil", 777L));
    }

    private static List<Object> perm(boolean granted, boolean exact, boolean opened) {
        return one(Map.of("notificationGranted", granted, "exactAlarmGranted", exact, "exactSettingsOpened", opened));
    }

    private static Map<String, Object> status(int count, boolean granted, boolean exact, boolean enabled) {
        return Map.of("scheduledCount", count, "notificationGranted", granted, "exactAlarmGranted", exact, "appNotificationsEnabled", enabled);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    // Sorted by trigger time so the assertions don't depend on the order the alarms were armed in.
    private List<Long> armedTimes() {
        return alarms().getScheduledAlarms().stream().map(a -> a.triggerAtTime).sorted().collect(Collectors.toList());
    }

    // Tests take this as the alarm due first, e.g. the ring reminder at now + 10_000 in
    // j5RingStarts.
    private ScheduledAlarm earliest() {
        return alarms().peekNextScheduledAlarm();
    }

    // Null means the key is absent, which the tests read as nothing stored; this differs from the
    // empty array left after the last reminder fires in j5.
    private JSONArray stored() throws Exception {
        String json = app.getSharedPreferences("scheduled_reminder_alarms", 0).getString("scheduled_reminders", null);
        return json == null ? null : new JSONArray(json);
    }

    private List<String> storedIds() throws Exception {
        JSONArray array = stored();
        if (array == null) return null;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).getString("id"));
        return ids;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** Moves the clock to the alarm's time (plus lateMillis) and lets AlarmManager deliver it. */
    private void fire(ScheduledAlarm alarm, long lateMillis) {
        // Advances by the difference so that now() lands on triggerAtTime + lateMillis; after s1
        // in j5RingStarts fires 120_000 late, the clock is at now + 190_000, so s2 at now +
        // 130_000 fired 120_001 late moves it 60_001 forward.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime + lateMillis - now()));
        alarms().fireAlarm(alarm);
        // The delivered broadcast is handled on the main looper, so it must be idled before
        // asserting.
        idle();
    }

    private void dropAlarms() { // as a reboot loses them
        // Only the alarms go; the stored JSON stays, so the reschedule receiver has only the store
        // to rebuild from.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) app.getSystemService(AlarmManager.class).cancel(a.operation);
    }

    private Intent lastStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void resolvable(String action, String scheme) {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings." + action);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
    }

    /** The system's answer to the permission prompt, delivered to the activity as Android does. */
    private void answerPrompt(int grant) {
        // The prompt must have been started with the same request code the activity checks.
        ShadowActivity.IntentForResult asked = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(4102, asked.requestCode);
        // Builds the result extras under the framework's permission-result keys, and receiveResult
        // routes them back through the activity's result path.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{POST})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
        shadowOf(dart.activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    // The reply names the page that actually opened, or "unavailable".
    private Object guide(String target) {
        return call("openReminderGuideSettings", Map.of("target", target));
    }

    // ---- one short test per job ----

    @Test
    public void j1ScheduleArmsSortedRemindersAndCancelAllClears() throws Exception {
        long now = now();
        // b is passed before a, yet the store and the alarms come out time-ordered; exact is false
        // because the shadow AlarmManager refuses exact alarms by default.
        assertEquals(status(2, true, false, true), ok(schedule(List.of(rem("b", now + 120_000, null), rem("a", now + 60_000, null)), true)));
        assertEquals(List.of("a", "b"), storedIds());
        assertEquals(List.of(now + 60_000, now + 120_000), armedTimes());
        assertEquals(777L, app.getSharedPreferences("builtin_ringtone_access", 0).getLong("premiumUntil", 0));
        // cancelAll answers with a null result.
        assertEquals(one(null), call("cancelAll", null));
        assertTrue(armedTimes().isEmpty());
        // The key is removed rather than set to an empty list.
        assertNull(stored());
    }

    @Test
    public void j2TestReminderFiresAfterClampedDelayAndCancels() {
        long now = now();
        // The test-reminder reply also reports the channel's importance, vibration and sound; with
        // mode ring both vibration and sound are off.
        assertEquals(Map.of("scheduledCount", 1, "notificationGranted", true, "exactAlarmGranted", false, "appNotificationsEnabled", true,
                "channelImportance", NotificationManager.IMPORTANCE_HIGH, "channelVibrationEnabled", false, "channelSoundEnabled", false),
                ok(call("testReminder", Map.of("delaySeconds", 1, "mode", "ring"))));
        ScheduledAlarm alarm = earliest();
        // A 1 s delay arms at 5 s, so short delays are raised to 5 s.
        assertEquals(now + 5_000, alarm.triggerAtTime);
        // Test reminders use one fixed request code, so a new one replaces the old one (see
        // j2LongDelay).
        assertEquals(-1001, shadowOf(alarm.operation).getRequestCode());
        assertEquals(one(true), call("cancelTestReminder", null));
        assertTrue(armedTimes().isEmpty());
    }

    @Test
    public void j3RequestPermissionsAsksOnceAndAnswersFromTheResult() {
        shadowOf(app).denyPermissions(POST);
        Map<?, ?> status = ok(call("permissionStatus", null));
        assertEquals(false, status.get("notificationGranted"));
        assertEquals(8, status.size());
        // The sentinel tells "no reply yet" apart from a null reply.
        AtomicReference<Object> first = new AtomicReference<>(Dart.NO_REPLY);
        // Sent straight to the executor so the reply can arrive later, after the prompt is
        // answered.
        dart.activity.getFlutterEngine().getDartExecutor().send(CH, new MethodCall("requestPermissions", Map.of("requestExactAlarm", true)), first::set);
        idle();
        // The reply is held while the system prompt is open.
        assertEquals(Dart.NO_REPLY, first.get());
        ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(4102, request.requestCode);
        assertArrayEquals(new String[]{POST}, request.requestedPermissions);
        // A second request while one is pending is refused at once with an error triple.
        assertEquals(Arrays.asList("permission_request_active", "A permission request is already active.", null), call("requestPermissions", null));
        // Granted before answering because the reply reports the permission as it is checked when
        // the answer arrives.
        shadowOf(app).grantPermissions(POST);
        answerPrompt(0);
        // Exact alarms are still refused, so the exact-alarm settings page was opened and
        // exactSettingsOpened is true.
        assertEquals(perm(true, false, true), first.get());
        Intent opened = lastStarted();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", opened.getAction());
        assertEquals("package:com.brateno.app", opened.getDataString());
    }

    @Test
    public void j4SettingsPagesOpen() {
        // With pages resolvable, the notifications target opens the app's own notification
        // settings.
        assertEquals(one("notifications"), guide("notifications"));
        Intent opened = lastStarted();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", opened.getAction());
        assertEquals("com.brateno.app", opened.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // openReminderSettings answers only a boolean, unlike the guide call.
        assertEquals(one(true), call("openReminderSettings", Map.of("target", "exact")));
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", lastStarted().getAction());
    }

    @Test
    public void j5SilentAlarmPostsOnItsChannelAndLeavesTheStore() throws Exception {
        Map<String, Object> r = rem("s", now() + 60_000, "silent");
        r.put("title", "Hello");
        schedule(List.of(r), true);
        fire(earliest(), 0);
        // The notification id is the reminder id's hashCode with the sign bit cleared by &
        // Integer.MAX_VALUE, so it is never negative.
        Notification n = notifications().getNotification("s".hashCode() & Integer.MAX_VALUE);
        assertEquals("todo_alarm_silent_v4", n.getChannelId());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        // A fired reminder leaves the store, which becomes an empty list rather than null.
        assertEquals(List.of(), storedIds());
    }

    @Test
    public void j6BootReArmsOnlyFutureReminders() throws Exception {
        long now = now();
        schedule(List.of(rem("a", now + 60_000, null), rem("b", now + 120_000, null), rem("c", now + 180_000, null)), true);
        dropAlarms();
        // After 90 s, a (60 s) is past while b and c are still ahead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(List.of(now + 120_000, now + 180_000), armedTimes());
        assertEquals(List.of("b", "c"), storedIds());
    }

    // ---- rules and branches ----

    @Test
    public void specWithNullFieldsHashesAndLongMessagesKeepTheirLength() throws Exception {
        // equals and hashCode must work with null fields, or the set lookup would fail.
        ReminderSpec spec = new ReminderSpec("a", null, null, 1L, null, null, null, null, null);
        assertTrue(new HashSet<>(List.of(spec)).contains(new ReminderSpec("a", null, null, 1L, null, null, null, null, null)));
        // Each é takes two UTF-8 bytes, so 100 of them encode to 200 bytes.
        Utf8Encoder encoder = new Utf8Encoder("é".repeat(100));
        encoder.encode();
        assertEquals(200, encoder.length);
    }

    @Test
    public void j1WindowBoundaryDefaultsReplacementAndRefusals() throws Exception {
        long now = now();
        List<Object> list = new ArrayList<>();
        // r0 to r33 are due from now + 100_000 down to now + 67_000, one second apart.
        for (int i = 0; i < 34; i++) list.add(rem("r" + i, now + 100_000 - i * 1_000L, null));
        // edge (exactly 1 s ahead), old (in the past) and four malformed entries are dropped,
        // while next (1 s + 1 ms ahead) is kept: 34 + 1 = 35.
        list.addAll(List.of(rem("edge", now + 1_000, null), rem("next", now + 1_001, null), rem("old", now - 5, null), "junk",
                Map.of("id", " ", "scheduledAtMillis", now + 9_000), Map.of("id", "x"), Map.of("id", "y", "scheduledAtMillis", "9")));
        assertEquals(status(35, true, false, true), ok(schedule(list, true)));
        assertEquals(List.of("next", "r33"), storedIds().subList(0, 2));
        JSONObject first = stored().getJSONObject(0);
        // A bare reminder is stored with an empty title, mode silent, soundCode custom and type
        // due.
        assertEquals(List.of("", "silent", "custom", "due"), List.of(first.getString("title"), first.getString("mode"), first.getString("soundCode"), first.getString("type")));
        List<Long> armed = armedTimes();
        // Only the earliest 32 are armed: next plus r33 down to r3, ending at now + 97_000; r2, r1
        // and r0 stay stored but unarmed.
        assertEquals(32, armed.size());
        assertEquals(now + 1_001, (long) armed.get(0));
        assertEquals(now + 97_000, (long) armed.get(31));
        // Without the exact grant, no alarm carries alarm-clock info.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) assertNull(a.getAlarmClockInfo());

        // A new list cancels the old list's alarms; with the exact grant, ring gets an alarm clock, silent does not.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The earlier 32 alarms are gone and only the two new ones remain; quiet has no mode, so
        // it is silent.
        assertEquals(status(2, true, true, true), ok(schedule(List.of(rem("ring", now + 50_000, "ring"), rem("quiet", now + 60_000, null)), true)));
        assertEquals(List.of(now + 50_000, now + 60_000), armedTimes());
        ScheduledAlarm ring = earliest();
        assertNotNull(ring.getAlarmClockInfo());
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) if (a != ring) assertNull(a.getAlarmClockInfo());

        // Disabled: everything cancelled and the permission status answered; the premium date is still stored.
        app.getSharedPreferences("builtin_ringtone_access", 0).edit().clear().commit();
        // The count is 0 even though a reminder was passed.
        assertEquals(status(0, true, true, true), ok(schedule(List.of(rem("z", now + 70_000, null)), false)));
        assertTrue(armedTimes().isEmpty());
        assertNull(stored());
        assertEquals(777L, app.getSharedPreferences("builtin_ringtone_access", 0).getLong("premiumUntil", 0));

        // No notification grant: the same, with notificationGranted false.
        schedule(List.of(rem("z", now + 70_000, null)), true);
        shadowOf(app).denyPermissions(POST);
        assertEquals(status(0, false, true, true), ok(schedule(List.of(rem("z", now + 70_000, null)), true)));
        assertTrue(armedTimes().isEmpty());
        assertNull(stored());
    }

    @Test
    public void j2LongDelayDefaultsExactAndRefusals() {
        long now = now();
        // With app notifications off, the reply shows the grant as false as well and nothing is
        // armed.
        notifications().setNotificationsEnabled(false);
        assertEquals(status(0, false, false, false), ok(call("testReminder", null)));
        notifications().setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(POST);
        Map<?, ?> refused = ok(call("testReminder", null));
        assertEquals(List.of(0, false), List.of(refused.get("scheduledCount"), refused.get("notificationGranted")));
        assertTrue(armedTimes().isEmpty());
        // Answers true even when no test reminder is armed.
        assertEquals(one(true), call("cancelTestReminder", null));

        shadowOf(app).grantPermissions(POST);
        // A 999 s delay is capped at 180 s (now + 180_000); with no mode the channel reports
        // vibration on.
        Map<?, ?> reply = ok(call("testReminder", Map.of("delaySeconds", 999)));
        assertEquals(1, reply.get("scheduledCount"));
        assertEquals(true, reply.get("channelVibrationEnabled"));
        assertEquals(List.of(now + 180_000), armedTimes());
        // A second test reminder replaces the first (one request code), as an alarm clock once exact alarms are granted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, ok(call("testReminder", Map.of("delaySeconds", 30))).get("exactAlarmGranted"));
        // Only the 30 s alarm remains, because the shared request code replaced the 180 s one.
        assertEquals(List.of(now + 30_000), armedTimes());
        assertNotNull(earliest().getAlarmClockInfo());
    }

    @Test
    public void j3ImmediateAnswersDeniedResultAndStrayResults() {
        Map<String, Object> exactWish = Map.of("requestExactAlarm", true);
        // The notification grant is already held, so the answer is immediate; exact is refused, so
        // the page opens.
        assertEquals(perm(true, false, true), call("requestPermissions", exactWish));
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", lastStarted().getAction());
        // Without requestExactAlarm, no page opens even though exact is still refused.
        assertEquals(perm(true, false, false), call("requestPermissions", null));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(perm(true, true, false), call("requestPermissions", exactWish));
        // Exact is granted, so no settings page is started.
        assertNull(lastStarted());

        // Denied: answered once; results for other codes and repeats are ignored; the next request asks again.
        shadowOf(app).denyPermissions(POST);
        List<Object> replies = new ArrayList<>();
        dart.activity.getFlutterEngine().getDartExecutor().send(CH, new MethodCall("requestPermissions", exactWish), replies::add);
        idle();
        // A result under another request code is ignored and leaves the request pending.
        dart.activity.onRequestPermissionsResult(4103, new String[]{POST}, new int[]{-1});
        assertTrue(replies.isEmpty());
        answerPrompt(-1);
        // A repeat result after the answer is ignored, so only one reply is recorded.
        dart.activity.onRequestPermissionsResult(4102, new String[]{POST}, new int[]{-1});
        // Exact is true here from the earlier setCanScheduleExactAlarms(true).
        assertEquals(List.of(perm(false, true, false)), replies);
        dart.activity.getFlutterEngine().getDartExecutor().send(CH, new MethodCall("requestPermissions", null), replies::add);
        idle();
        // The new request waits on a fresh prompt rather than reusing the earlier denial.
        assertEquals(1, replies.size());
        answerPrompt(-1);
    }

    @Test
    public void j4FallbacksInOrderWhenPagesAreMissing() {
        // Unresolved intents now fail to start, so every page starts out missing.
        shadowOf(app).checkActivities(true);
        assertEquals(one("unavailable"), guide("fullscreen"));
        assertEquals(one(false), call("openReminderSettings", Map.of("target", "battery")));
        resolvable("android.settings.SETTINGS", null);
        // Once general settings resolves, a target whose own page is missing falls back to it.
        assertEquals(one("settings"), guide("notifications"));
        resolvable("android.settings.APPLICATION_DETAILS_SETTINGS", "package");
        // With the app-details page resolvable, that page is preferred over general settings.
        assertEquals(one("app"), guide("exact"));
        assertEquals(one("background"), guide("background"));
        // background reports its own name but opens the app-details page.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", lastStarted().getAction());
        // Autostart never falls back to app details, only to general settings.
        assertEquals(one("settings"), guide("autostart"));
        // A vendor's pages are tried in order: here only the third OPPO page exists.
        ShadowBuild.setManufacturer("OPPO");
        ComponentName oppo = new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        // Only this candidate is registered, so the vendor's earlier candidates fail and this one
        // is used.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(oppo);
        assertEquals(one("autostart"), guide("autostart"));
        assertEquals(oppo, lastStarted().getComponent());
    }

    @Test
    public void j5RingStartsPlaybackWindowRefillsStaleSkippedTestKept() throws Exception {
        long now = now();
        Map<String, Object> ring = rem("ring", now + 10_000, "ring");
        ring.put("soundCode", "ringtone_3");
        List<Object> list = new ArrayList<>(List.of(ring));
        // s1 to s33 follow the ring reminder a minute apart, giving 34 reminders of which 32 are
        // armed.
        for (int i = 1; i <= 33; i++) list.add(rem("s" + i, now + 10_000 + i * 60_000L, null));
        schedule(list, true);

        // Ring: the service starts with the locked premium sound replaced, nothing is posted, and s32 enters the window.
        fire(earliest(), 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ReminderAlarmPlaybackService.class), service.getComponent());
        // The reply asks for ringtone_3 and the service receives ringtone_1.
        assertEquals("ringtone_1", service.getStringExtra("soundCode"));
        // A ring reminder posts no notification; the playback service takes over.
        assertEquals(0, notifications().size());
        // With ring gone, s1 to s32 are armed, still 32 in total.
        assertEquals(32, armedTimes().size());
        assertTrue(armedTimes().contains(now + 10_000 + 32 * 60_000L));
        assertEquals(33, storedIds().size());

        // Two minutes late is still shown; later is skipped, but either way the reminder leaves the store.
        fire(earliest(), 120_000);
        assertEquals(1, notifications().size());
        // s2 fired 120_001 ms late is skipped, so the count stays at 1.
        fire(earliest(), 120_001);
        assertEquals(1, notifications().size());
        assertEquals(31, storedIds().size());
        assertFalse(storedIds().contains("s2"));

        // A test reminder rings through the service and leaves the stored list alone.
        dropAlarms();
        call("testReminder", null);
        fire(earliest(), 0);
        assertEquals("test", shadowOf(app).getNextStartedService().getStringExtra("type"));
        assertEquals(31, storedIds().size());
    }

    @Test
    public void j6ExactGrantReArmsOnlyWhenGrantedAndOtherActionsAreIgnored() throws Exception {
        long now = now();
        schedule(List.of(rem("a", now + 60_000, "ring")), true);
        dropAlarms();
        // Called directly with an unrelated action, the receiver re-arms nothing.
        new ReminderRescheduleReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // A grant-change broadcast while exact alarms are still refused re-arms nothing.
        app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        idle();
        assertTrue(armedTimes().isEmpty());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        idle();
        assertEquals(List.of(now + 60_000), armedTimes());
        // a is a ring reminder, so with the grant it is re-armed as an alarm clock.
        assertNotNull(earliest().getAlarmClockInfo());
        assertEquals(List.of("a"), storedIds());
    }
}
