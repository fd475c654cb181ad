/*
 * Hosts the Flutter UI and attaches native handlers to the engine's messenger: a
 * ListeningController, a WechatLoginChannel, two ExecutorChannels, a PendingRequest, six
 * ReminderMethodHandler channels and an event channel served by ReminderScheduler. Android
 * callbacks are routed back to whichever handler is waiting, matched by request code: 4102 for
 * permissions, 6127 for imagePickerTask and 4132 for the controller's pendingImport. Intents are
 * passed to linkRequest and listeningController both at engine setup and through onNewIntent.
 * onDestroy detaches handlers, completes any outstanding Flutter results so Dart callers do not
 * hang, and frees the preview player and ReminderScheduler's listener.
 */
package com.brateno.app;

import input.VolumeKeyGuard;
import links.PendingRequest;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.EventChannel;
import app.channel.ListeningController;
import app.channel.ExecutorChannel;
import app.channel.PackageImportTask;
import app.channel.PendingImport;
import app.channel.ReminderScheduler;
import app.channel.StreamOpener;
import app.channel.TaskRunnable;
import app.channel.ValueMapper;
import app.channel.ValueSupplier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.BinaryMessenger;
import app.channel.ReminderMethodHandler;
import app.channel.WechatLoginChannel;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class MainActivity extends FlutterActivity {
    /**
     * Owned by this activity; releasePlayer stops and frees it and clears previewHandler's
     * callbacks with it.
     */
    public MediaPlayer audioPreviewPlayer;
    /**
     * Consumed and cleared once by onRequestPermissionsResult, which passes
     * pendingOpenExactAlarmSettings on to checkPermissionsAndReport.
     */
    public MethodChannel.Result pendingPermissionResult;
    public boolean pendingOpenExactAlarmSettings;
    public EventChannel payResultsChannel;
    public ExecutorChannel paymentTask;
    public ListeningController listeningController;
    public ExecutorChannel imagePickerTask;
    public PendingRequest linkRequest;
    /**
     * Sees every key event before normal dispatch; onStop clears its recorded presses.
     */
    public final VolumeKeyGuard volumeKeyGuard = new VolumeKeyGuard(new ValueSupplier(1), new ValueMapper(3));
    public final Handler previewHandler = new Handler(Looper.getMainLooper());

    /** Channel names of ReminderMethodHandler's kinds 0 to 5. */
    public static final String[] REMINDER_CHANNELS = {"app_version", "legal", "agreements", "ringtone_preview", "reminders", "wechat_pay"};

    /** Creates each handler on its channel, then hands the starting intent on as onNewIntent does. */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        this.listeningController = new ListeningController(this, messenger);
        new WechatLoginChannel(this, messenger);
        this.paymentTask = new ExecutorChannel(this, messenger, 0);
        this.imagePickerTask = new ExecutorChannel(this, messenger, 1);
        this.linkRequest = new PendingRequest(this, messenger);
        // Each kind is the handler's index in REMINDER_CHANNELS; for example, kind 4 is served on
        // "com.brateno.app/reminders".
        for (int kind = 0; kind < REMINDER_CHANNELS.length; kind++) {
            new MethodChannel(messenger, "com.brateno.app/" + REMINDER_CHANNELS[kind]).setMethodCallHandler(new ReminderMethodHandler(this, kind));
        }
        this.payResultsChannel = new EventChannel(messenger, "com.brateno.app/wechat_pay_results");
        this.payResultsChannel.setStreamHandler(ReminderScheduler.INSTANCE);
        // The starting intent is handled only after every channel is registered, since both
        // handlers were created above.
        this.linkRequest.handleIntent(getIntent());
        this.listeningController.handleIntent(getIntent());
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // A key the guard reports as handled is consumed and never reaches Flutter.
        if (this.volumeKeyGuard.handleKey(keyEvent.getKeyCode(), keyEvent.getDownTime(), keyEvent.getAction(), keyEvent.getRepeatCount())) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Opens the exact-alarm settings screen only when notifications are granted, the caller asked,
     * the API is 31+ and exact alarms are not yet allowed; if the launch throws, settingsOpened
     * stays false. exactAlarmGranted is read after that attempt. Example: on API 30 it is always
     * true and settings are never opened.
     */
    public final void checkPermissionsAndReport(boolean openExactAlarmSettings, MethodChannel.Result result) {
        boolean notificationGranted = isNotificationPermissionGranted();
        boolean settingsOpened = false;
        if (notificationGranted && openExactAlarmSettings) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
                try {
                    Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    settingsOpened = true;
                } catch (Exception e) {
                }
            }
        }
        Pair notificationPair = new Pair("notificationGranted", notificationGranted);
        boolean exactAlarmGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? getSystemService(AlarmManager.class).canScheduleExactAlarms() : true;
        Pair[] pairs = new Pair[3];
        pairs[0] = notificationPair;
        pairs[1] = new Pair("exactAlarmGranted", exactAlarmGranted);
        pairs[2] = new Pair("exactSettingsOpened", settingsOpened);
        result.success(MapsKt.mapOf(pairs));
    }

    public final boolean isNotificationPermissionGranted() {
        // There is no runtime notification permission below API 33.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * scheduledCount is always 0 here. appNotificationsEnabled reflects the app-level notification
     * switch, separately from the runtime permission.
     */
    public final Map getPermissionStatus() {
        Pair scheduledCount = new Pair("scheduledCount", 0);
        Pair notificationGranted = new Pair("notificationGranted", isNotificationPermissionGranted());
        Pair appNotificationsEnabled = new Pair("appNotificationsEnabled", getSystemService(NotificationManager.class).areNotificationsEnabled());
        boolean exactAlarmGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? true : getSystemService(AlarmManager.class).canScheduleExactAlarms();
        Pair[] pairs = new Pair[4];
        pairs[0] = scheduledCount;
        pairs[1] = notificationGranted;
        pairs[2] = appNotificationsEnabled;
        pairs[3] = new Pair("exactAlarmGranted", exactAlarmGranted);
        return MapsKt.mapOf(pairs);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored. The result is cleared before reporting, so
        // a repeated callback finds null and does nothing.
        if (requestCode != 4102) {
            return;
        }
        MethodChannel.Result result = this.pendingPermissionResult;
        if (result == null) {
            return;
        }
        this.pendingPermissionResult = null;
        boolean openExactAlarmSettings = this.pendingOpenExactAlarmSettings;
        this.pendingOpenExactAlarmSettings = false;
        checkPermissionsAndReport(openExactAlarmSettings, result);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ExecutorChannel pickerTask = this.imagePickerTask;
        // A cancelled pick or a missing Uri completes with null; otherwise TaskRunnable gets the
        // Uri and the result on the picker's executor. Code 6127 returns here even with no pending
        // result, so super never sees it.
        if (pickerTask != null && requestCode == 6127) {
            MethodChannel.Result result = (MethodChannel.Result) pickerTask.pendingResult;
            if (result != null) {
                Uri data = intent != null ? intent.getData() : null;
                if (resultCode != RESULT_OK || data == null) {
                    pickerTask.pendingResult = null;
                    result.success(null);
                } else {
                    ((ExecutorService) pickerTask.executor).execute(new TaskRunnable(data, pickerTask, result, 0));
                }
            }
            return;
        }
        ListeningController listeningController = this.listeningController;
        if (listeningController != null && requestCode == 4132) {
            // pendingImport is cleared first so it completes only once. The chosen Uri is opened
            // through StreamOpener inside PackageImportTask on the controller's executor, with the
            // saved language and approved values.
            PendingImport pendingImport = listeningController.pendingImport;
            if (pendingImport != null) {
                listeningController.pendingImport = null;
                Uri data = intent != null ? intent.getData() : null;
                MethodChannel.Result result = pendingImport.result;
                if (resultCode == RESULT_OK && data != null) {
                    StreamOpener streamOpener = new StreamOpener(listeningController, data, 0);
                    listeningController.executor.execute(new PackageImportTask(pendingImport.language, pendingImport.approved, listeningController, null, streamOpener, result));
                } else {
                    result.success(null);
                }
            }
            return;
        }
        // Only request codes not matched above reach FlutterActivity.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        PendingRequest linkRequest = this.linkRequest;
        if (linkRequest != null) {
            linkRequest.handleIntent(intent);
        }
        ListeningController listeningController = this.listeningController;
        if (listeningController != null) {
            listeningController.handleIntent(intent);
        }
    }

    @Override
    public final void onStop() {
        // Dropping recorded presses when the activity leaves the screen keeps them from pairing
        // with presses after it returns.
        this.volumeKeyGuard.presses.clear();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Each handler is detached and its field nulled, so late callbacks such as
        // onActivityResult find nothing to complete.
        PendingRequest linkRequest = this.linkRequest;
        if (linkRequest != null) {
            ((MethodChannel) linkRequest.channel).setMethodCallHandler(null);
        }
        this.linkRequest = null;
        ExecutorChannel pickerTask = this.imagePickerTask;
        if (pickerTask != null) {
            // The picker completes with null and shutdownNow interrupts running work; the payment
            // task instead fails with "activity_closed", and shutdown lets a running task finish.
            pickerTask.disposed = true;
            ((MethodChannel) pickerTask.channel).setMethodCallHandler(null);
            MethodChannel.Result pickerResult = (MethodChannel.Result) pickerTask.pendingResult;
            if (pickerResult != null) {
                pickerResult.success(null);
            }
            pickerTask.pendingResult = null;
            ((ExecutorService) pickerTask.executor).shutdownNow();
        }
        this.imagePickerTask = null;
        ListeningController listeningController = this.listeningController;
        if (listeningController != null) {
            listeningController.cancel();
        }
        this.listeningController = null;
        ExecutorChannel orderPaymentTask = this.paymentTask;
        if (orderPaymentTask != null) {
            orderPaymentTask.disposed = true;
            ((MethodChannel) orderPaymentTask.channel).setMethodCallHandler(null);
            MethodChannel.Result result = (MethodChannel.Result) orderPaymentTask.pendingResult;
            if (result != null) {
                result.error("activity_closed", "请在订单记录中刷新支付结果", null);
            }
            orderPaymentTask.pendingResult = null;
            ((ExecutorService) orderPaymentTask.executor).shutdown();
        }
        this.paymentTask = null;
        releasePlayer();
        this.pendingPermissionResult = null;
        // Cleared under the same lock ReminderScheduler uses, so the tap listener does not outlive
        // this activity.
        synchronized (ReminderScheduler.INSTANCE) {
            ReminderScheduler.listener = null;
        }
        super.onDestroy();
    }

    /**
     * stop runs only while the player is playing, and an IllegalStateException from it is ignored;
     * release always runs in finally. Nulling the field makes a second call do nothing.
     */
    public final void releasePlayer() {
        this.previewHandler.removeCallbacksAndMessages(null);
        MediaPlayer mediaPlayer = this.audioPreviewPlayer;
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
            } finally {
                mediaPlayer.release();
            }
        }
        this.audioPreviewPlayer = null;
    }
}
