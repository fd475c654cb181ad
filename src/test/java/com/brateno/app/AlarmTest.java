/*
 * Robolectric tests that drive ReminderAlarmPlaybackService with intents shaped like the
 * receiver's, then inspect the shadowed media player, vibrator, wake lock, notifications and
 * ReminderPlayback.currentAlarm to check ringing, stopping and timeouts. Helpers build the
 * request, start the service, read the current token and advance the main looper's clock so the
 * service's timers fire. MainActivity and ReminderAlarmActivity are driven for volume-key handling
 * and the alarm screen. Statics survive between tests, so setUp and tearDown clear the service
 * instance and stop any reminder still active.
 */
package com.brateno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import app.channel.ReminderPlaybackState;
import reminders.ReminderPlayback;

/** The ringing alarm, stopping it, and the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Method channel name the Dart side uses for reminder calls.
     */
    private static final String REMINDERS = "com.brateno.app/reminders";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the static service reference so a test never sees a service left by an earlier
        // one.
        ReminderAlarmPlaybackService.instance = null;
        // Every sound "plays" for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Robolectric keeps statics between tests: leave no reminder running for the next one.
        if (token() != null) ReminderPlayback.stopActive(token());
        ReminderAlarmPlaybackService.instance = null;
    }

    /** The service intent as ReminderAlarmReceiver builds it, for a reminder due ageMillis ago. */
    private static Intent request(String id, String mode, String soundCode, String customSoundPath, long ageMillis) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReminderAlarmPlaybackService.class);
        // The due time is derived from now: ageMillis 1000 means one second overdue, and a
        // negative age means due in the future.
        intent.putExtra("scheduledAtMillis", System.currentTimeMillis() - ageMillis);
        intent.putExtra("id", id);
        intent.putExtra("type", "due");
        intent.putExtra("title", "Title " + id);
        intent.putExtra("body", "Body " + id);
        intent.putExtra("mode", mode);
        intent.putExtra("soundCode", soundCode);
        intent.putExtra("customSoundPath", customSoundPath);
        return intent;
    }

    private static ReminderAlarmPlaybackService start(Intent intent) {
        // Creates the service and delivers the intent as its first start command with start id 1;
        // later commands in a test pass start id 2.
        return Robolectric.buildService(ReminderAlarmPlaybackService.class, intent).create().startCommand(0, 1).get();
    }

    private static String token() {
        // The token is read from the current alarm map and is null once no reminder is active.
        Map<?, ?> alarm = ReminderPlayback.currentAlarm();
        return alarm == null ? null : (String) alarm.get("token");
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs everything due within that time, which is how
        // the service's delayed work fires in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Uri source(MediaPlayer player) {
        return shadowOf(player).getSourceUri();
    }

    private static KeyEvent key(int action, int keyCode, long downTime) {
        // Down time and event time are both downTime, so an up event built with the same downTime
        // pairs with its down press.
        return new KeyEvent(downTime, downTime, action, keyCode, 0);
    }

    @Test
    public void receiverAlarmRingsInForegroundUntilNotificationStopAction() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent alarm = request("fajr", "ring", "ringtone_2", "", 1000);
        // The intent is turned into the scheduled-reminder broadcast with no component, so the
        // receiver sees what the alarm would deliver and has to start the service itself.
        alarm.setAction("com.brateno.app.SCHEDULED_REMINDER");
        alarm.setComponent(null);
        new ReminderAlarmReceiver().onReceive(app, alarm);
        // The service intent the receiver started is the one fed to the service, so the test goes
        // through the receiver's own extras.
        ReminderAlarmPlaybackService service = start(shadowOf(app).getNextStartedService());

        MediaPlayer player = service.mediaPlayer;
        // A built-in code plays the app's raw resource of the same name.
        assertEquals(Uri.parse("android.resource://com.brateno.app/raw/ringtone_2"), source(player));
        assertTrue(player.isPlaying());
        assertTrue(service.wakeLock.isHeld());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.reminder_playback_notification, notification.bigContentView.getLayoutId());
        // Unlike the locked-screen test below, which locks the keyguard and gets a full-screen
        // intent, this notification has none.
        assertNull(notification.fullScreenIntent);
        assertEquals("Title fajr", notification.extras.getString(Notification.EXTRA_TITLE));

        // The user taps the notification's stop button; Android delivers its intent to the service.
        ViewGroup shown = (ViewGroup) notification.bigContentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.action).performClick();
        // The click only sends the stop intent; handing that intent to onStartCommand is what runs
        // the service's stop path.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertNull(ReminderPlayback.currentAlarm());
        assertNull(service.mediaPlayer);
        // END means the player was released, not merely stopped.
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(service.wakeLock != null && service.wakeLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping removes every notification, not only the foreground one.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void soundChoiceAndOneFallbackOnPlayerError() throws Exception {
        File custom = new File(app.getFilesDir(), "adhan.mp3");
        // The file only has to exist: the shadow player's duration comes from the provider set in
        // setUp.
        Files.write(custom.toPath(), new byte[] {1, 2, 3});
        // Custom code with its file plays the file; a player error falls back to the system alarm once.
        ReminderAlarmPlaybackService service = start(request("a", "ring", "custom", custom.getPath(), 0));
        assertEquals(Uri.fromFile(custom), source(service.mediaPlayer));
        shadowOf(service.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), source(service.mediaPlayer));
        // A second error, now on the fallback, leaves no player; a warning is put on the alarm
        // state and shown as the notification text.
        shadowOf(service.mediaPlayer).invokeErrorListener(1, 0);
        assertNull(service.mediaPlayer);
        String warning = (String) ReminderPlayback.currentAlarm().get("warning");
        assertFalse(warning.isEmpty());
        assertEquals(warning, shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(shadowOf(service).getLastForegroundNotificationId()).extras.getString(Notification.EXTRA_TEXT));
        // With no audio the reminder still ends two minutes after the failure.
        idle(119000);
        // At 119 s after the failure the alarm is still active; one more second reaches the
        // two-minute limit.
        assertNotNull(ReminderPlayback.currentAlarm());
        idle(1000);
        assertNull(ReminderPlayback.currentAlarm());

        // The custom code without its file, and a code with no bundled sound, play ringtone_1; a built-in
        // sound that fails does not fall back.
        Uri ringtone1 = Uri.parse("android.resource://com.brateno.app/raw/ringtone_1");
        // A new service instance; the previous reminder has already ended.
        service = start(request("b", "ring", "custom", new File(app.getFilesDir(), "gone.mp3").getPath(), 0));
        assertEquals(ringtone1, source(service.mediaPlayer));
        // A second command to the same service: even with a valid custom path, a non-custom code
        // never uses the file.
        service.onStartCommand(request("c", "ring", "ringtone_9", custom.getPath(), 0), 0, 2);
        assertEquals(ringtone1, source(service.mediaPlayer));
        shadowOf(service.mediaPlayer).invokeErrorListener(1, 0);
        assertNull(service.mediaPlayer);
        // The failure still leaves a warning on the alarm state.
        assertFalse(((String) ReminderPlayback.currentAlarm().get("warning")).isEmpty());
    }

    @Test
    public void onlyRequestsDueInTheLastTwoMinutesPlay() {
        // 120001 ms overdue is one past the two-minute window, so nothing plays and the service
        // stops itself.
        ReminderAlarmPlaybackService late = start(request("late", "ring", "ringtone_1", "", 120001));
        assertNull(ReminderPlayback.currentAlarm());
        assertNull(late.mediaPlayer);
        assertTrue(shadowOf(late).isStoppedBySelf());
        // A request due a minute ahead is refused too, and no foreground notification is ever
        // shown.
        ReminderAlarmPlaybackService future = start(request("future", "vibration", "ringtone_1", "", -60000));
        assertNull(ReminderPlayback.currentAlarm());
        assertNull(shadowOf(future).getLastForegroundNotification());

        // A late request leaves a ringing reminder alone.
        ReminderAlarmPlaybackService service = start(request("now", "ring", "ringtone_1", "", 110000));
        String token = token();
        assertNotNull(token);
        // 200000 ms overdue is outside the window, so it neither replaces the token nor stops the
        // player.
        service.onStartCommand(request("again", "ring", "ringtone_2", "", 200000), 0, 2);
        assertEquals(token, token());
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void vibrationUsesAlarmPatternRenewsWakeLockAndTimesOut() {
        ReminderAlarmPlaybackService service = start(request("v", "vibration", "ringtone_1", "", 0));
        assertNull(service.mediaPlayer);
        // Vibration is checked after 150 ms of looper time rather than at once.
        idle(150);
        Vibrator vibrator = service.getVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(ReminderPlaybackState.VIBRATION_PATTERN, shadowOf(vibrator).getPattern());
        // The wake lock is taken once at start and taken again 60 s later, so it stays held
        // through the whole alarm.
        assertEquals(1, shadowOf(service.wakeLock).getTimesHeld());
        idle(60000);
        assertEquals(2, shadowOf(service.wakeLock).getTimesHeld());
        assertTrue(service.wakeLock.isHeld());
        // At 120 s the vibration alarm times out: vibration is cancelled, the wake lock reference
        // dropped and the service stopped.
        idle(60000);
        assertNull(ReminderPlayback.currentAlarm());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertNull(service.wakeLock);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newReminderReplacesOldAndChannelStopsOnlyCurrentToken() {
        // Each call's reply is a list: the value alone on success, or code, message and details on
        // error, as the assertions below compare.
        Dart dart = new Dart();
        ReminderAlarmPlaybackService service = start(request("first", "ring", "ringtone_1", "", 0));
        MediaPlayer firstPlayer = service.mediaPlayer;
        int firstId = shadowOf(service).getLastForegroundNotificationId();
        // activeReminder answers a one-element list holding the current alarm's map.
        Map<?, ?> active = (Map<?, ?>) ((List<?>) dart.call(REMINDERS, "activeReminder", null)).get(0);
        assertEquals("first", active.get("id"));
        assertEquals("Title first", active.get("title"));
        String first = (String) active.get("token");

        // A second reminder on the same service replaces the first: new token, first player
        // released, first notification cancelled and a new notification id.
        service.onStartCommand(request("second", "vibration", "ringtone_1", "", 0), 0, 2);
        String second = token();
        assertNotEquals(first, second);
        assertEquals(State.END, shadowOf(firstPlayer).getState());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(firstId));
        assertNotEquals(firstId, shadowOf(service).getLastForegroundNotificationId());

        // Stopping with the old token answers false and leaves the current reminder ringing; only
        // the current token stops it.
        assertEquals(Collections.singletonList(false), dart.call(REMINDERS, "stopActiveReminder", Collections.singletonMap("token", first)));
        assertEquals(second, token());
        assertEquals(Collections.singletonList(true), dart.call(REMINDERS, "stopActiveReminder", Collections.singletonMap("token", second)));
        // With nothing active, activeReminder answers null.
        assertEquals(Collections.singletonList(null), dart.call(REMINDERS, "activeReminder", null));
    }

    @Test
    public void volumeKeysStopTheAlarm() {
        // In the service: a volume change while the alarm rings stops it.
        start(request("r", "ring", "ringtone_1", "", 0));
        // 300 ms first, so the volume check after the start has taken its baseline before the
        // volume moves.
        idle(300);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Raising the music stream by one step is the change the observer has to detect.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        // Android writes the new volume to Settings.System, which the router's observer watches.
        app.getContentResolver().notifyChange(android.provider.Settings.System.getUriFor("volume_music"), null);
        idle(300);
        assertNull(ReminderPlayback.currentAlarm());

        // In MainActivity: the key-down stops it, and its key-up is consumed too.
        MainActivity activity = new Dart().activity;
        start(request("k", "vibration", "ringtone_1", "", 0));
        long down = SystemClock.uptimeMillis();
        // True means the activity consumed the down press.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, down)));
        assertNull(ReminderPlayback.currentAlarm());
        // Its up event, sharing downTime, is consumed as well even though the alarm has already
        // ended.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, down)));
        // With no alarm the volume keys pass through.
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, down + 1)));
        // volumeKeyGuard records each key's press; with no alarm the press is not marked consumed.
        assertFalse(activity.volumeKeyGuard.presses.get(KeyEvent.KEYCODE_VOLUME_UP).consumed);
    }

    @Test
    public void lockedScreenOpensAlarmScreenWhichShowsEndedMessageThenCloses() {
        // With the keyguard locked, the service attaches a full-screen intent to its notification.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent intent = request("adv", "ring", "ringtone_1", "", 0);
        // An advance reminder rings and opens the screen just as a due one does.
        intent.putExtra("type", "advance");
        ReminderAlarmPlaybackService service = start(intent);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        // The screen intent carries the alarm's token, which ties the screen to this alarm.
        assertEquals(token(), screen.getStringExtra("token"));

        ReminderAlarmActivity activity = Robolectric.buildActivity(ReminderAlarmActivity.class, screen).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Title adv", activity.titleView.getText().toString());
        String detail = activity.detailView.getText().toString();
        // Before any failure the detail text holds two blocks separated by a blank line.
        assertEquals(2, detail.split("\n\n").length);
        // The screen refreshes itself: an audio failure's warning appears as a third line.
        shadowOf(service.mediaPlayer).invokeErrorListener(1, 0);
        // 500 ms covers at least one refresh of the screen.
        idle(500);
        assertEquals(3, activity.detailView.getText().toString().split("\n\n").length);

        long down = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, down)));
        assertNull(ReminderPlayback.currentAlarm());
        // After the stop, the detail shows only the ended message.
        assertEquals("本次提醒已结束", activity.detailView.getText().toString());
        // The screen stays open 2.5 s after the stop and has finished by 3.5 s.
        idle(2500);
        assertFalse(activity.isFinishing());
        idle(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmScreenButtonStopsAndMissingOrStaleTokenCloses() {
        start(request("b", "vibration", "ringtone_1", "", 0));
        String token = token();
        Intent screen = new Intent(app, ReminderAlarmActivity.class).putExtra("token", token);
        // A screen intent with no token finishes at once.
        assertTrue(Robolectric.buildActivity(ReminderAlarmActivity.class, new Intent(app, ReminderAlarmActivity.class)).setup().get().isFinishing());
        // A token that does not match the current alarm finishes at once and leaves the alarm
        // ringing.
        assertTrue(Robolectric.buildActivity(ReminderAlarmActivity.class, new Intent(screen).putExtra("token", "stale")).setup().get().isFinishing());
        assertEquals(token, token());

        // A stop the screen did not handle (stopActiveReminder) closes it at its next refresh.
        ReminderAlarmActivity activity = Robolectric.buildActivity(ReminderAlarmActivity.class, screen).setup().get();
        ReminderPlayback.stopActive(token);
        assertFalse(activity.isFinishing());
        // Within 500 ms the refresh notices the token is no longer current.
        idle(500);
        assertTrue(activity.isFinishing());

        start(request("c", "vibration", "ringtone_1", "", 0));
        screen.putExtra("token", token());
        activity = Robolectric.buildActivity(ReminderAlarmActivity.class, screen).setup().get();
        // The stop button is the third child of the title's parent layout.
        TextView button = (TextView) ((ViewGroup) activity.titleView.getParent()).getChildAt(2);
        button.performClick();
        // One click both stops the alarm and closes the screen.
        assertNull(ReminderPlayback.currentAlarm());
        assertTrue(activity.isFinishing());
    }
}
