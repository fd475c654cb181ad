/*
 * Routes Flutter method-channel calls to Android services for one activity. Each handler is built
 * with a kind number that picks which family of methods it answers, and onMethodCall checks that
 * kind before checking the method name. Reminder calls go through handleCall, which turns reminder
 * maps into ReminderSpec values, replaces the previously stored alarms through ReminderScheduler,
 * and reports permission state as maps of names to values. Audio preview calls share one
 * MediaPlayer slot on the activity, which is released before each new play and on failure. The
 * remaining kinds read the installed version, open a checked download or legal page in a viewer,
 * or pass a payment request to the WeChat SDK.
 */
package app.channel;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import access.RingtoneAccess;
import audio.BuiltinAudioUtils;
import io.flutter.plugin.common.MethodCall;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brateno.app.MainActivity;
import com.brateno.app.ReminderAlarmReceiver;
import launch.SettingsLauncher;
import reminders.ReminderPlayback;
import storage.RingtoneStorage;
import tasks.ActivityTask;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Method-channel handler; {@code kind} selects the channel: 0 app version and downloads,
 * 1 and 2 legal pages, 3 ringtone preview, 4 reminders, anything else WeChat payment.
 */
public final class ReminderMethodHandler implements MethodChannel.MethodCallHandler {
  /**
   * Fixed at construction. onMethodCall switches on it: 4 goes to handleCall, and any value
   * outside 0 to 4 reaches the payment branch.
   */
  public final int kind;
  /**
   * Supplies the context and system services for every branch. The handler also reads and writes
   * activity fields (the preview player, the preview handler and the pending permission result),
   * so it shares that state with the activity.
   */
  public final MainActivity activity;

  public ReminderMethodHandler(MainActivity mainActivity, int kind) {
    this.kind = kind;
    this.activity = mainActivity;
  }

  /**
   * Serves the kind-4 reminder methods. A null or unknown method name ends at notImplemented. Each
   * matched branch either answers the result and returns, or hands the result on to the activity.
   */
  private final void handleCall(MethodCall methodCall, MethodChannel.Result result) {
    String method = methodCall.method;
    if (method != null) {
      MainActivity mainActivity = this.activity;
      // Each case matches on the name's hashCode and then confirms with equals. A different name
      // with the same hash breaks out of the switch and gets notImplemented.
      switch (method.hashCode()) {
        case -1942756065:
          if (!method.equals("openReminderSettings")) {
            break;
          }
          String settingsTarget = (String) methodCall.argument("target");
          Intent intent = null;
          // The exact-alarm request action exists from API 31 (S). Older versions get the
          // app-details page instead.
          if (Intrinsics.areEqual(settingsTarget, "exact")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
              Uri packageUri = Uri.parse("package:" + mainActivity.getPackageName());
              intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
            } else {
              Uri packageUri = Uri.parse("package:" + mainActivity.getPackageName());
              intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", packageUri);
            }
          } else if (Intrinsics.areEqual(settingsTarget, "battery")) {
            // The battery target opens the general optimization list with no package data. Any
            // other target, including a missing one, falls to app details.
            intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
          } else {
            Uri packageUri = Uri.parse("package:" + mainActivity.getPackageName());
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageUri);
          }
          // A failed start, such as an ActivityNotFoundException, is answered with false rather
          // than a channel error.
          try {
            mainActivity.startActivity(intent);
            result.success(Boolean.TRUE);
          } catch (RuntimeException unused) {
            result.success(Boolean.FALSE);
          }
          return;
        case -697920873:
          if (!method.equals("schedule")) {
            break;
          } else {
            // The premium timestamp is stored before the enabled check, so even a call that
            // cancels everything updates it. A missing argument stores 0.
            Number premiumRingtonesUntil = (Number) methodCall.argument("premiumRingtonesUntil");
            long premiumUntil = premiumRingtonesUntil != null ? premiumRingtonesUntil.longValue() : 0L;
            mainActivity.getSharedPreferences("builtin_ringtone_access", 0).edit().putLong("premiumUntil", premiumUntil).apply();
            // The enabled argument must be exactly Boolean.TRUE, so null counts as disabled. In
            // this case the reply is getPermissionStatus() instead of the count map.
            if (!Intrinsics.areEqual(methodCall.argument("enabled"), Boolean.TRUE) || !mainActivity.isNotificationPermissionGranted()) {
              ReminderScheduler.cancelAll(mainActivity);
              result.success(mainActivity.getPermissionStatus());
              return;
            }
            Iterable reminders = (List) methodCall.argument("reminders");
            reminders = reminders == null ? EmptyList.INSTANCE : reminders;
            boolean preferExact = Intrinsics.areEqual(methodCall.argument("preferExactAlarm"), Boolean.TRUE);
            ArrayList specs = new ArrayList();
            // An item becomes a spec only if it is a Map with a non-blank id and a numeric
            // scheduledAtMillis. Other items are skipped without error. For example, {"id": 7,
            // "scheduledAtMillis": 5000} gets the id "7" through toString.
            for (Object item : reminders) {
              ReminderSpec reminderSpec = null;
              Map entry = item instanceof Map ? (Map) item : null;
              if (entry != null) {
                Object rawId = entry.get("id");
                String id = rawId != null ? rawId.toString() : null;
                // A whitespace-only id such as "  " is treated the same as a missing one.
                if (id != null && StringsKt.isBlank(id)) {
                  id = null;
                }
                if (id != null) {
                  Object rawScheduledAt = entry.get("scheduledAtMillis");
                  // A timestamp sent as text, such as "5000", is not parsed, and the item is
                  // dropped.
                  Number scheduledAt = rawScheduledAt instanceof Number ? (Number) rawScheduledAt : null;
                  if (scheduledAt != null) {
                    long scheduledAtMillis = scheduledAt.longValue();
                    Object rawTitle = entry.get("title");
                    // Missing text fields take defaults: title, body, customSoundPath and
                    // scheduleKey become empty, mode becomes "silent", soundCode becomes "custom"
                    // and type becomes "due".
                    String title = rawTitle != null ? rawTitle.toString() : "";
                    Object rawBody = entry.get("body");
                    String body = rawBody != null ? rawBody.toString() : "";
                    Object rawMode = entry.get("mode");
                    String mode = rawMode != null ? rawMode.toString() : "silent";
                    Object rawSoundCode = entry.get("soundCode");
                    String soundCode = rawSoundCode != null ? rawSoundCode.toString() : "custom";
                    Object rawCustomSoundPath = entry.get("customSoundPath");
                    String customSoundPath = rawCustomSoundPath != null ? rawCustomSoundPath.toString() : "";
                    Object rawScheduleKey = entry.get("scheduleKey");
                    String scheduleKey = rawScheduleKey != null ? rawScheduleKey.toString() : "";
                    Object rawType = entry.get("type");
                    String type = rawType != null ? rawType.toString() : "due";
                    reminderSpec = new ReminderSpec(id, title, body, scheduledAtMillis, mode, soundCode, customSoundPath, scheduleKey, type);
                  }
                }
              }
              if (reminderSpec != null) {
                specs.add(reminderSpec);
              }
            }
            ArrayList upcoming = new ArrayList();
            for (Object spec : specs) {
              // Keeps only reminders more than 1000 ms ahead, with the clock read for each item.
              // One due at now+500 is dropped and one due at now+1500 is kept.
              if (((ReminderSpec) spec).scheduledAtMillis > System.currentTimeMillis() + 1000) {
                upcoming.add(spec);
              }
            }
            Pair[] pairs = new Pair[4];
            List sorted = CollectionsKt.sortedWith(upcoming, new TimestampComparator(1));
            // Alarms from the list currently stored under scheduled_reminders are cancelled, at
            // most its first 32 entries. This happens before saveReminders and scheduleReminders
            // handle the new sorted list.
            ReminderScheduler.cancelAlarms(mainActivity, CollectionsKt.take(
                ReminderScheduler.parseReminders(mainActivity.getSharedPreferences("scheduled_reminder_alarms", 0)
                    .getString("scheduled_reminders", null)), 32));
            ReminderScheduler.saveReminders(mainActivity, sorted, preferExact);
            ReminderScheduler.scheduleReminders(mainActivity, sorted, preferExact, SetsKt.emptySet());
            // scheduledCount is the size of the filtered list passed to the scheduler, not a count
            // reported back by scheduleReminders.
            int size = sorted.size();
            boolean exactGranted = ReminderScheduler.canScheduleExact(mainActivity);
            pairs[0] = new Pair("scheduledCount", size);
            // notificationGranted can be TRUE here because the guard above has already returned
            // when permission is missing.
            pairs[1] = new Pair("notificationGranted", Boolean.TRUE);
            pairs[2] = new Pair("exactAlarmGranted", exactGranted);
            pairs[3] = new Pair("appNotificationsEnabled", mainActivity.getSystemService(NotificationManager.class).areNotificationsEnabled());
            result.success(MapsKt.mapOf(pairs));
            return;
          }
        case 195737380:
          if (!method.equals("testReminder")) {
            break;
          } else {
            // The premium timestamp is stored the same way as in schedule, so the receiver side
            // sees the same value for a test alarm.
            Number premiumRingtonesUntil = (Number) methodCall.argument("premiumRingtonesUntil");
            long premiumUntil = premiumRingtonesUntil != null ? premiumRingtonesUntil.longValue() : 0L;
            mainActivity.getSharedPreferences("builtin_ringtone_access", 0).edit().putLong("premiumUntil", premiumUntil).apply();
            NotificationManager notificationManager = mainActivity.getSystemService(NotificationManager.class);
            // Both the runtime permission and the app-level notification switch are required.
            // Otherwise nothing is scheduled and a zero-count map is returned, with exact alarms
            // reported as granted below API 31.
            if (!mainActivity.isNotificationPermissionGranted() || !notificationManager.areNotificationsEnabled()) {
              boolean exactGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? true
                  : mainActivity.getSystemService(AlarmManager.class).canScheduleExactAlarms();
              result.success(MapsKt.mapOf(new Pair[]{new Pair("scheduledCount", 0), new Pair("notificationGranted", Boolean.FALSE), new Pair("exactAlarmGranted", exactGranted), new Pair("appNotificationsEnabled", Boolean.FALSE)}));
              return;
            } else {
              // The defaults here differ from schedule: mode falls back to "vibration" rather than
              // "silent".
              String mode = (String) methodCall.argument("mode");
              if (mode == null) {
                mode = "vibration";
              }
              String soundCode = (String) methodCall.argument("soundCode");
              if (soundCode == null) {
                soundCode = "custom";
              }
              String customSoundPath = (String) methodCall.argument("customSoundPath");
              if (customSoundPath == null) {
                customSoundPath = "";
              }
              Number delayArgument = (Number) methodCall.argument("delaySeconds");
              // delaySeconds defaults to 5 and is passed to coerceIn with bounds 5 and 180. With the
              // default, the test fires 5_000 ms after now.
              long delaySeconds = RangesKt.coerceIn(delayArgument != null ? delayArgument.longValue() : 5L, 5L, 180L);
              // The id embeds the current time, so repeated tests get distinct ids. The trigger
              // time is now plus delaySeconds × 1000, and both scheduleKey and type are "test".
              ReminderSpec testSpec = new ReminderSpec("test_" + System.currentTimeMillis(), "测试闹钟", "测试提醒 · 仅响一次", 1000 * delaySeconds + System.currentTimeMillis(), mode, soundCode, customSoundPath, "test", "test");
              boolean canScheduleExact = ReminderScheduler.canScheduleExact(mainActivity);
              AlarmManager alarmManager = mainActivity.getSystemService(AlarmManager.class);
              PendingIntent pendingIntent = ReminderScheduler.buildPendingIntent(mainActivity, testSpec, PendingIntent.FLAG_UPDATE_CURRENT);
              ReminderScheduleResult reminderScheduleResult;
              // If no PendingIntent can be built, no alarm is set and scheduledCount is reported
              // as 0, while the exact-alarm flag is still reported.
              if (pendingIntent == null) {
                reminderScheduleResult = new ReminderScheduleResult(0, canScheduleExact);
              } else {
                ReminderScheduler.scheduleAlarm(mainActivity, alarmManager, testSpec, pendingIntent, canScheduleExact);
                reminderScheduleResult = new ReminderScheduleResult(1, canScheduleExact);
              }
              // The same arguments are read again with the same defaults, so resolveChannelId gets
              // the mode, sound code and path that the test spec carries.
              String channelMode = (String) methodCall.argument("mode");
              if (channelMode == null) {
                channelMode = "vibration";
              }
              String channelSoundCode = (String) methodCall.argument("soundCode");
              if (channelSoundCode == null) {
                channelSoundCode = "custom";
              }
              String channelSoundPath = (String) methodCall.argument("customSoundPath");
              if (channelSoundPath == null) {
                channelSoundPath = "";
              }
              String channelId = ReminderAlarmReceiver.resolveChannelId(mainActivity, notificationManager, channelMode, channelSoundCode, channelSoundPath);
              NotificationChannel notificationChannel = null;
              // Notification channels exist from API 26. Below that the channel stays null, so
              // importance is reported as -1 and both vibration and sound as false.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = notificationManager.getNotificationChannel(channelId);
              }
              Pair[] pairs = new Pair[7];
              pairs[0] = new Pair("scheduledCount", reminderScheduleResult.scheduledCount);
              pairs[1] = new Pair("notificationGranted", Boolean.TRUE);
              pairs[2] = new Pair("exactAlarmGranted", reminderScheduleResult.exactAlarmGranted);
              pairs[3] = new Pair("appNotificationsEnabled", notificationManager.areNotificationsEnabled());
              pairs[4] = new Pair("channelImportance", notificationChannel != null ? notificationChannel.getImportance() : -1);
              pairs[5] = new Pair("channelVibrationEnabled", notificationChannel != null && notificationChannel.shouldVibrate());
              pairs[6] = new Pair("channelSoundEnabled", (notificationChannel != null ? notificationChannel.getSound() : null) != null);
              result.success(MapsKt.mapOf(pairs));
              return;
            }
          }
        case 294630339:
          if (!method.equals("openReminderGuideSettings")) {
            break;
          } else {
            String target = (String) methodCall.argument("target");
            if (target == null) {
              target = "";
            }
            // Each target first tries its own page and otherwise falls through to the generic
            // ones. Every exit from the labelled block sets opened to the page that actually
            // started.
            String packageName = mainActivity.getPackageName();
            // Name of the settings page that was opened, or "unavailable"
            String opened;
            guide:
            {
              // The full-screen page is tried only on API 34+. If it is unavailable, no later
              // check matches this target, so it ends at app details or general settings.
              if (target.equals("fullscreen") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                  && SettingsLauncher.tryStart(mainActivity, new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + packageName)))) {
                opened = "fullscreen";
                break guide;
              }
              // Autostart never falls back to app details. It tries vendor activities, then
              // general settings, and otherwise replies "unavailable".
              if (target.equals("autostart")) {
                String[] brands = new String[2];
                // Manufacturer and brand are lowercased with Locale.ROOT so matching does not
                // depend on the device language. If both are equal, the set holds one value.
                brands[0] = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
                brands[1] = Build.BRAND.toLowerCase(Locale.ROOT);
                Set deviceBrands = SetsKt.setOf(brands);
                // Vendor-specific autostart managers, tried in order
                List candidates = null;
                // The vendor groups are checked in a fixed order, and the first group that
                // contains either device value wins, even if the other value would match a later
                // group.
                for (Object brand : deviceBrands) {
                  if (SetsKt.setOf(new String[]{"oppo", "realme", "oneplus"}).contains(brand)) {
                    candidates = CollectionsKt.listOf(new Pair[]{new Pair("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                        new Pair("com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                        new Pair("com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"),
                        new Pair("com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")});
                    break;
                  }
                }
                if (candidates == null) {
                  for (Object brand : deviceBrands) {
                    if (SetsKt.setOf(new String[]{"xiaomi", "redmi", "poco"}).contains(brand)) {
                      candidates = CollectionsKt.listOf(new Pair("com.miui.securitycenter",
                          "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                      break;
                    }
                  }
                }
                if (candidates == null) {
                  for (Object brand : deviceBrands) {
                    if (SetsKt.setOf(new String[]{"huawei", "honor"}).contains(brand)) {
                      candidates = CollectionsKt.listOf(new Pair[]{new Pair("com.huawei.systemmanager",
                          "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                          new Pair("com.huawei.systemmanager",
                          "com.huawei.systemmanager.optimize.process.ProtectActivity")});
                      break;
                    }
                  }
                }
                if (candidates == null) {
                  for (Object brand : deviceBrands) {
                    if (SetsKt.setOf(new String[]{"vivo", "iqoo"}).contains(brand)) {
                      candidates = CollectionsKt.listOf(new Pair[]{new Pair("com.vivo.permissionmanager",
                          "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                          new Pair("com.iqoo.secure",
                          "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")});
                      break;
                    }
                  }
                }
                // A device in none of the groups gets an empty list, so the component loop is
                // skipped and general settings is tried directly.
                if (candidates == null) {
                  candidates = EmptyList.INSTANCE;
                }
                // The components are tried in list order, each given the package name under two
                // extra keys. The first one that starts ends the block.
                for (Object candidate : candidates) {
                  Pair component = (Pair) candidate;
                  Intent autostartIntent = new Intent();
                  autostartIntent.setComponent(new ComponentName((String) component.getFirst(), (String) component.getSecond()));
                  autostartIntent.putExtra("packageName", packageName);
                  autostartIntent.putExtra("package_name", packageName);
                  if (SettingsLauncher.tryStart(mainActivity, autostartIntent)) {
                    opened = "autostart";
                    break guide;
                  }
                }
                opened = SettingsLauncher.tryStart(mainActivity, new Intent("android.settings.SETTINGS")) ? "settings" : "unavailable";
                break guide;
              }
              // On API 26+ the per-app notification page receives the package through the standard
              // app-package extra. If that page fails or the API is older, control continues to
              // app details.
              if (target.equals("notifications") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notificationSettingsIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", packageName);
                if (SettingsLauncher.tryStart(mainActivity, notificationSettingsIntent)) {
                  opened = "notifications";
                  break guide;
                }
              }
              if (target.equals("exact") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                  && SettingsLauncher.tryStart(mainActivity, new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + packageName)))) {
                opened = "exact";
                break guide;
              }
              // Any target reaching this point gets app details. That includes failed fullscreen,
              // notifications or exact targets, "background", and empty or unknown targets. Only
              // "background" is echoed back; all others report "app".
              if (SettingsLauncher.tryStart(mainActivity, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName)))) {
                opened = target.equals("background") ? "background" : "app";
                break guide;
              }
              if (SettingsLauncher.tryStart(mainActivity, new Intent("android.settings.SETTINGS"))) {
                opened = "settings";
                break guide;
              }
              opened = "unavailable";
            }
            result.success(opened);
            return;
          }
        case 311186110:
          if (!method.equals("cancelTestReminder")) {
            break;
          } else {
            // FLAG_NO_CREATE with request code -1001 only looks up a matching broadcast
            // PendingIntent and never creates one. When none exists, nothing is cancelled and the
            // reply is still true.
            Intent testIntent = new Intent(mainActivity, ReminderAlarmReceiver.class);
            testIntent.setAction("com.brateno.app.SCHEDULED_REMINDER");
            PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, -1001, testIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (broadcast != null) {
                // Both the alarm registration and the PendingIntent itself are cancelled, so a
                // later FLAG_NO_CREATE lookup finds nothing.
                mainActivity.getSystemService(AlarmManager.class).cancel(broadcast);
                broadcast.cancel();
            }
            result.success(Boolean.TRUE);
            return;
          }
        case 449963578:
          if (!method.equals("stopActiveReminder")) {
            break;
          } else {
            String token = (String) methodCall.argument("token");
            // A missing token is passed as an empty string, and whatever stopActive returns
            // becomes the reply.
            result.success(ReminderPlayback.stopActive(token != null ? token : ""));
            return;
          }
        case 476547271:
          if (!method.equals("cancelAll")) {
            break;
          } else {
            ReminderScheduler.cancelAll(mainActivity);
            result.success(null);
            return;
          }
        case 928688801:
          if (!method.equals("permissionStatus")) {
            break;
          } else {
            // The manufacturer or brand is compared case-insensitively with a fixed name. Either
            // one matching sets isOppoDevice.
            boolean isOppo = StringsKt.equals(Build.MANUFACTURER, "OPPO", true) || StringsKt.equals(Build.BRAND, "OPPO", true);
            Pair oppoPair = new Pair("isOppoDevice", isOppo);
            Pair notificationPair = new Pair("notificationGranted", mainActivity.isNotificationPermissionGranted());
            Pair appNotificationsPair = new Pair("appNotificationsEnabled", mainActivity.getSystemService(NotificationManager.class).areNotificationsEnabled());
            int sdk = Build.VERSION.SDK_INT;
            // Version guards give defaults: exact alarms count as granted below API 31,
            // full-screen intents as granted below API 34, and background restriction as false
            // below API 28.
            boolean exactGranted = sdk < Build.VERSION_CODES.S ? true : mainActivity.getSystemService(AlarmManager.class).canScheduleExactAlarms();
            Pair exactPair = new Pair("exactAlarmGranted", exactGranted);
            // This reply reports exactSettingsOpened as false in every case.
            Pair exactOpenedPair = new Pair("exactSettingsOpened", Boolean.FALSE);
            boolean fullScreenGranted = sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || mainActivity.getSystemService(NotificationManager.class).canUseFullScreenIntent();
            Pair fullScreenPair = new Pair("fullScreenIntentGranted", fullScreenGranted);
            boolean batteryExempt = mainActivity.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(mainActivity.getPackageName());
            Pair batteryPair = new Pair("batteryOptimizationExempt", batteryExempt);
            boolean backgroundRestricted = sdk >= Build.VERSION_CODES.P && mainActivity.getSystemService(ActivityManager.class).isBackgroundRestricted();
            Pair[] pairs = new Pair[8];
            pairs[0] = oppoPair;
            pairs[1] = notificationPair;
            pairs[2] = appNotificationsPair;
            pairs[3] = exactPair;
            pairs[4] = exactOpenedPair;
            pairs[5] = fullScreenPair;
            pairs[6] = batteryPair;
            pairs[7] = new Pair("backgroundRestricted", backgroundRestricted);
            result.success(MapsKt.mapOf(pairs));
            return;
          }
        case 1573666200:
          if (!method.equals("activeReminder")) {
            break;
          } else {
            result.success(ReminderPlayback.currentAlarm());
            return;
          }
        case 1669188213:
          if (!method.equals("requestPermissions")) {
            break;
          } else {
            boolean requestExactAlarm = Intrinsics.areEqual(methodCall.argument("requestExactAlarm"), Boolean.TRUE);
            // Only one permission request may be outstanding. A second call gets an error, and the
            // first result stays parked untouched.
            if (mainActivity.pendingPermissionResult != null) {
                result.error("permission_request_active", "A permission request is already active.", null);
                return;
            }
            // POST_NOTIFICATIONS is a runtime permission from API 33. The result is parked in
            // pendingPermissionResult together with the exact-alarm wish and is not answered here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !mainActivity.isNotificationPermissionGranted()) {
                mainActivity.pendingPermissionResult = result;
                mainActivity.pendingOpenExactAlarmSettings = requestExactAlarm;
                mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4102);
                return;
            }
            // When no runtime prompt is needed, checkPermissionsAndReport receives the result
            // directly and is responsible for answering it.
            mainActivity.checkPermissionsAndReport(requestExactAlarm, result);
            return;
          }
      }
    }
    // Reached for a null method name, an unmatched hash, or a hash match whose equals check
    // failed.
    result.notImplemented();
  }

  /**
   * Dispatches on kind first. Each kind then matches its own method names and answers
   * notImplemented for the rest.
   */
  @Override
  public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    MainActivity mainActivity = this.activity;
    switch (this.kind) {
      case 0: {
        String method = methodCall.method;
        if (Intrinsics.areEqual(method, "installedVersion")) {
          try {
            PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            // getLongVersionCode is used on API 28+. Older versions widen the int versionCode into
            // the same long field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
            Pair[] pairs = new Pair[2];
            pairs[0] = new Pair("versionName", packageInfo.versionName);
            pairs[1] = new Pair("versionCode", versionCode);
            result.success(MapsKt.mapOf(pairs));
          } catch (Exception unused) {
            result.error("version_unavailable", "Unable to read installed version", null);
          }
        } else if (Intrinsics.areEqual(method, "openDownload")) {
          String url = (String) methodCall.argument("url");
          // A missing url is parsed as an empty string, which has no https scheme and is rejected
          // below.
          Uri uri = Uri.parse(url == null ? "" : url);
          // Only plain https links to a release APK on the download hosts are opened
          if (Intrinsics.areEqual(uri.getScheme(), "https") && SetsKt.setOf(new String[]{"download.reminder-app.example",
              "reminder-app.example"}).contains(uri.getHost()) && uri.getUserInfo() == null
              && uri.getPort() == -1 && uri.getQuery() == null && uri.getFragment() == null) {
            // The whole path must match: /downloads/, then a name part with digits and dots, a
            // hyphen, a numeric build, an optional -test suffix and .apk. Anything extra, such as
            // another suffix, fails.
            Pattern pattern = Pattern.compile("^/downloads/reminder-app-[0-9.]+-\\d+(-test)?\\.apk$");
            String path = uri.getPath();
            if (pattern.matcher(path == null ? "" : path).matches()) {
              try {
                mainActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                result.success(Boolean.TRUE);
                return;
              } catch (Exception unused) {
                result.error("download_open_failed", "Unable to open download", null);
                return;
              }
            }
          }
          // Only reached when a check rejected the address, because both the success and the
          // failed-open paths return early.
          result.error("invalid_download", "Invalid download address", null);
        } else {
          result.notImplemented();
        }
        return;
      }
      case 1:
      // Kinds 1 and 2 run identical code and answer only the method "open".
      case 2: {
        if (!Intrinsics.areEqual(methodCall.method, "open")) {
          result.notImplemented();
        } else {
          String path = (String) methodCall.argument("path");
          String url = null;
          // The path argument only selects one of three fixed pages and is never joined into the
          // URL. Any other value, including null, gets invalid_legal_page.
          if ("privacy".equals(path)) {
            url = "https://reminder-app.example/privacy";
          } else if ("terms".equals(path)) {
            url = "https://reminder-app.example/terms";
          } else if ("sdk-list".equals(path)) {
            url = "https://reminder-app.example/sdk-list";
          }
          if (url == null) {
            result.error("invalid_legal_page", "Unknown legal page.", null);
          } else {
            try {
              mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
              result.success(Boolean.TRUE);
            } catch (Exception e) {
              // The error message is the exception's own message, which may be null.
              result.error("legal_page_open_failed", e.getMessage(), null);
            }
          }
        }
        return;
      }
      case 3: {
        String method = methodCall.method;
        if (method != null) {
          switch (method) {
            case "isPlaying": {
              MediaPlayer player = mainActivity.audioPreviewPlayer;
              // Reports false when no preview player is stored, as well as when the stored one has
              // stopped.
              result.success(player != null && player.isPlaying());
              return;
            }
            case "playBuiltin":
              try {
                // Any running preview is stopped first, so mainActivity.audioPreviewPlayer holds at most one
                // player.
                mainActivity.releasePlayer();
                String code = (String) methodCall.argument("code");
                if (code == null) {
                  code = "";
                }
                Number number = (Number) methodCall.argument("premiumUntil");
                long premiumUntil = number != null ? number.longValue() : 0L;
                // The code must be allowed under both the caller's premiumUntil and the stored
                // value from RingtoneStorage. A refusal throws and surfaces through the catch as
                // preview_failed with "Membership required".
                if (!RingtoneAccess.isAllowed(code, premiumUntil, System.currentTimeMillis())
                    || !RingtoneAccess.isAllowed(code, RingtoneStorage.premiumUntil(mainActivity), System.currentTimeMillis())) {
                  throw new IllegalArgumentException("Membership required");
                }
                Uri uri = BuiltinAudioUtils.resolveSoundUri(mainActivity, code);
                if (uri == null) {
                  // A code without a resolvable builtin sound becomes a preview_failed error
                  // through the same catch.
                  throw new IllegalStateException("Missing builtin audio");
                }
                MediaPlayer player = new MediaPlayer();
                // The player is stored before setDataSource and prepare, so the catch block's
                // releasePlayer sees it if either of them throws.
                mainActivity.audioPreviewPlayer = player;
                player.setDataSource(mainActivity, uri);
                player.setOnCompletionListener(new CompletionListener(1, mainActivity));
                player.prepare();
                player.start();
                // Levels 2 to 10 get a timed stop. For example, caller expiry now+60000 and stored
                // expiry now+30000 give remaining 30000, so the posted task runs after 30 seconds.
                Number level = RingtoneAccess.premiumLevel(code);
                if (level != null && 2 <= level.intValue() && level.intValue() < 11) {
                  // Stop the preview once the shorter of the two premium periods ends
                  long remaining = Math.min(premiumUntil, RingtoneStorage.premiumUntil(mainActivity)) - System.currentTimeMillis();
                  // If either premium period has already ended, the preview is released right
                  // after starting, yet the reply below is still success.
                  if (remaining <= 0L) {
                    mainActivity.releasePlayer();
                  } else {
                    mainActivity.previewHandler.postDelayed(new ActivityTask(3, mainActivity), remaining);
                  }
                }
                result.success(null);
                return;
              } catch (Exception e) {
                // Releasing here clears the player stored above if setDataSource, prepare or start
                // threw, so no half-built player is left in the slot.
                mainActivity.releasePlayer();
                result.error("preview_failed", e.getMessage(), null);
                return;
              }
            case "stop":
              mainActivity.releasePlayer();
              result.success(null);
              return;
            case "playFile":
              try {
                mainActivity.releasePlayer();
                String path = (String) methodCall.argument("path");
                // A null or whitespace-only path is rejected before any player is created. The
                // path goes straight to setDataSource(String).
                if (path == null || StringsKt.isBlank(path)) {
                  throw new IllegalArgumentException("Missing audio file");
                }
                MediaPlayer player = new MediaPlayer();
                mainActivity.audioPreviewPlayer = player;
                player.setDataSource(path);
                // Completion listener kind 0 is used here, whereas the builtin preview uses kind
                // 1.
                player.setOnCompletionListener(new CompletionListener(0, mainActivity));
                player.prepare();
                player.start();
                result.success(null);
                return;
              } catch (Exception e) {
                mainActivity.releasePlayer();
                result.error("preview_failed", e.getMessage(), null);
                return;
              }
            default:
              break;
          }
        }
        // Reached for a null method name or any name not listed in the switch.
        result.notImplemented();
        return;
      }
      case 4:
        // The reminder channel reuses handleCall, which does its own name matching.
        handleCall(methodCall, result);
        return;
      default: {
        // Any kind not matched above runs this payment branch, which answers only "launch".
        if (Intrinsics.areEqual(methodCall.method, "launch")) {
          try {
            String appId = (String) methodCall.argument("appId");
            if (appId == null) {
              appId = "";
            }
            String partnerId = (String) methodCall.argument("partnerId");
            if (partnerId == null) {
              partnerId = "";
            }
            String prepayId = (String) methodCall.argument("prepayId");
            if (prepayId == null) {
              prepayId = "";
            }
            String packageValue = (String) methodCall.argument("packageValue");
            if (packageValue == null) {
              packageValue = "";
            }
            String nonce = (String) methodCall.argument("nonce");
            if (nonce == null) {
              nonce = "";
            }
            String timestamp = (String) methodCall.argument("timestamp");
            if (timestamp == null) {
              timestamp = "";
            }
            String signature = (String) methodCall.argument("signature");
            if (signature == null) {
              signature = "";
            }
            // All seven values are required. One blank value throws and is reported as
            // wechat_launch_failed instead of a success map.
            List values = CollectionsKt.listOf(new String[]{appId, partnerId, prepayId, packageValue, nonce, timestamp, signature});
            for (Object value : values) {
              if (StringsKt.isBlank((String) value)) {
                throw new IllegalArgumentException("Missing WeChat payment parameter");
              }
            }
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(mainActivity, appId, false);
            // A missing WeChat app and a failed registration are answered as success maps with
            // accepted false and a code, so the Dart side receives a map instead of an exception.
            if (!iwxapi.isWXAppInstalled()) {
              Pair[] pairs = new Pair[2];
              pairs[0] = new Pair("accepted", Boolean.FALSE);
              pairs[1] = new Pair("code", "wechat_not_installed");
              result.success(MapsKt.mapOf(pairs));
            } else if (!iwxapi.registerApp(appId)) {
              Pair[] pairs = new Pair[2];
              pairs[0] = new Pair("accepted", Boolean.FALSE);
              pairs[1] = new Pair("code", "wechat_registration_failed");
              result.success(MapsKt.mapOf(pairs));
            } else {
              PayReq req = new PayReq();
              req.appId = appId;
              req.partnerId = partnerId;
              req.prepayId = prepayId;
              req.packageValue = packageValue;
              req.nonceStr = nonce;
              req.timeStamp = timestamp;
              req.sign = signature;
              // accepted mirrors the boolean returned by sendReq, and the code is "launched" or
              // "wechat_launch_rejected" to match.
              boolean sendReq = iwxapi.sendReq(req);
              Pair acceptedPair = new Pair("accepted", sendReq);
              String code = sendReq ? "launched" : "wechat_launch_rejected";
              result.success(MapsKt.mapOf(acceptedPair, new Pair("code", code)));
            }
          } catch (Exception e) {
            // Any exception from reading the arguments, the checks or the SDK calls becomes
            // wechat_launch_failed, carrying its message.
            result.error("wechat_launch_failed", e.getMessage(), null);
          }
        } else {
          result.notImplemented();
        }
        return;
      }
    }
  }
}
