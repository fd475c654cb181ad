/*
 * Robolectric tests that call MainActivity's method channels the way Flutter does, then check the
 * replies and the intents the activity starts. Most calls go through Dart.call, which waits for
 * the reply. send posts a call without waiting and returns a holder that starts as Dart.NO_REPLY
 * and is filled when the reply arrives, so a test can keep one call open while it makes others.
 * Replies are lists: one value on success, or code, message and details on error.
 */
package com.brateno.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The app channels on MainActivity, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelsTest {
    /**
     * Sends through the engine's Dart executor, the path Flutter messages take; reply::set stores
     * the reply whenever it arrives, possibly after this method returns.
     */
    static AtomicReference<Object> send(MainActivity a, String channel, String method, Object args) {
        AtomicReference<Object> reply = new AtomicReference<>(Dart.NO_REPLY);
        a.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, args), reply::set);
        return reply;
    }

    static Object value(Object reply) {
        // Takes the first element of the reply list: the value of a success or the code of an
        // error.
        return ((List<?>) reply).get(0);
    }

    static Intent started(Dart dart) {
        // Returns null when the activity started nothing since the last check, which the refusal
        // cases rely on.
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    @Test
    public void appVersionAndDownload() {
        Dart dart = new Dart();
        // The installed version code comes back as a long.
        assertEquals(Map.of("versionName", "1.0.0", "versionCode", 1L), value(dart.call("com.brateno.app/app_version", "installedVersion", null)));
        String apk = "/downloads/reminder-app-1.2.0-15.apk";
        // Both the download host and the site host are accepted, and an apk name with extra dashes
        // in its version still passes.
        for (String ok : new String[]{"https://download.reminder-app.example/downloads/reminder-app-1.2-3-test.apk", "https://reminder-app.example" + apk}) {
            assertEquals(Collections.singletonList(true), dart.call("com.brateno.app/app_version", "openDownload", Map.of("url", ok)));
            Intent view = started(dart);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(ok, view.getDataString());
        }
        // Each refused URL changes one thing: plain http, another host, an explicit port, user
        // info, a query, a fragment, or an apk name without the build number.
        for (String bad : new String[]{"http://reminder-app.example" + apk, "https://evil.example" + apk,
                "https://reminder-app.example:8443" + apk, "https://u@reminder-app.example" + apk,
                "https://reminder-app.example" + apk + "?x=1", "https://reminder-app.example" + apk + "#x",
                "https://reminder-app.example/downloads/reminder-app-1.2.0.apk"}) {
            assertEquals(bad, "invalid_download", value(dart.call("com.brateno.app/app_version", "openDownload", Map.of("url", bad))));
        }
        // A missing argument map is refused the same way.
        assertEquals("invalid_download", value(dart.call("com.brateno.app/app_version", "openDownload", null)));
        // None of the refused URLs started an activity.
        assertNull(started(dart));
        // checkActivities makes starting an activity that nothing handles fail, which the app
        // answers with download_open_failed.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        assertEquals("download_open_failed", value(dart.call("com.brateno.app/app_version", "openDownload", Map.of("url", "https://reminder-app.example" + apk))));
    }

    @Test
    public void legalPagesOpenOnBothChannels() {
        Dart dart = new Dart();
        // Two channels serve the same open method, each joining the given path to the site's base
        // address.
        String[][] cases = {{"legal", "privacy"}, {"agreements", "terms"}, {"legal", "sdk-list"}};
        for (String[] c : cases) {
            assertEquals(Collections.singletonList(true), dart.call("com.brateno.app/" + c[0], "open", Map.of("path", c[1])));
            Intent view = started(dart);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://reminder-app.example/" + c[1], view.getDataString());
        }
        // A full URL given as the path is refused, not opened.
        assertEquals("invalid_legal_page", value(dart.call("com.brateno.app/agreements", "open", Map.of("path", "https://evil.example/"))));
        assertNull(started(dart));
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        assertEquals("legal_page_open_failed", value(dart.call("com.brateno.app/legal", "open", Map.of("path", "terms"))));
    }

    @Test
    public void ringtonePreviewPlaysStopsAndKeepsMembership() {
        // Ten-minute media, so the preview can only end through its own timer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        Dart dart = new Dart();
        String ch = "com.brateno.app/ringtone_preview";
        // A success with no value answers a list holding null.
        assertEquals(Collections.singletonList(null), dart.call(ch, "playBuiltin", Map.of("code", "ringtone_1")));
        assertEquals(Collections.singletonList(true), dart.call(ch, "isPlaying", null));
        assertEquals(Collections.singletonList(null), dart.call(ch, "stop", null));
        assertEquals(Collections.singletonList(false), dart.call(ch, "isPlaying", null));
        assertEquals(Collections.singletonList(null), dart.call(ch, "playFile", Map.of("path", "/sdcard/Music/a.ogg")));
        assertEquals(Collections.singletonList(true), dart.call(ch, "isPlaying", null));
        // A blank path is refused as a missing file and also stops what was playing.
        assertEquals(Arrays.asList("preview_failed", "Missing audio file", null), dart.call(ch, "playFile", Map.of("path", " ")));
        assertEquals(Collections.singletonList(false), dart.call(ch, "isPlaying", null));

        // Premium code: the caller's date alone, or the stored date alone, is not enough.
        long now = System.currentTimeMillis();
        List<?> refused = Arrays.asList("preview_failed", "Membership required", null);
        // With only the caller's premiumUntil, ringtone_3 and ringtone_9 are refused alike.
        assertEquals(refused, dart.call(ch, "playBuiltin", Map.of("code", "ringtone_3", "premiumUntil", now + 60_000)));
        assertEquals(refused, dart.call(ch, "playBuiltin", Map.of("code", "ringtone_9", "premiumUntil", now + 60_000)));
        // A schedule call, with reminders disabled, is what stores the membership date on the
        // native side.
        dart.call("com.brateno.app/reminders", "schedule", Map.of("enabled", false, "premiumRingtonesUntil", now + 30_000));
        // With only the stored date, ringtone_4 is refused.
        assertEquals(refused, dart.call(ch, "playBuiltin", Map.of("code", "ringtone_4")));
        // With both dates present the preview plays.
        assertEquals(Collections.singletonList(null), dart.call(ch, "playBuiltin", Map.of("code", "ringtone_3", "premiumUntil", now + 60_000)));
        // The preview ends with the shorter (stored, 30 s) period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        // At 29 s it still plays; by 31 s the stored 30 s limit has stopped it, though the
        // caller's date allowed 60 s.
        assertEquals(Collections.singletonList(true), dart.call(ch, "isPlaying", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList(false), dart.call(ch, "isPlaying", null));
    }

    @Test
    public void alipayPayAnswersUnpaidAndRefusesBusyOrInvalid() {
        Dart dart = new Dart();
        String ch = "com.brateno.app/payment";
        // A blank order string is refused before any payment starts.
        assertEquals("invalid_order", value(dart.call(ch, "pay", Map.of("orderString", " "))));
        // 32769 characters is one over the limit; 32768 is accepted below.
        assertEquals("invalid_order", value(dart.call(ch, "pay", Map.of("orderString", "a".repeat(32_769)))));
        // Sent without waiting, so this payment is still open when the next call arrives.
        AtomicReference<Object> first = send(dart.activity, ch, "pay", Map.of("orderString", "app_id=2021&biz_content=x&sign=y"));
        // Only one payment may be open at a time.
        assertEquals("payment_busy", value(dart.call(ch, "pay", Map.of("orderString", "other"))));
        Map<?, ?> answer = (Map<?, ?>) value(Dart.await(first));
        // The result map comes back from the SDK as is, and the test expects resultStatus 6001.
        assertEquals("6001", answer.get("resultStatus"));
        // Once answered, a new payment is taken.
        assertEquals("6001", ((Map<?, ?>) value(dart.call(ch, "pay", Map.of("orderString", "a".repeat(32_768))))).get("resultStatus"));
    }

    @Test
    public void closingMainActivityAnswersOpenPaymentAndPicker() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The cashier is still open (payV2 blocks) when the screen closes.
        CountDownLatch cashier = new CountDownLatch(1);
        ((ExecutorService) activity.paymentTask.executor).execute(() -> {
            try {
                cashier.await();
            } catch (InterruptedException e) {
            }
        });
        AtomicReference<Object> pay = send(activity, "com.brateno.app/payment", "pay", Map.of("orderString", "order"));
        AtomicReference<Object> pick = send(activity, "com.brateno.app/image_picker", "pickImage", null);
        // Destroying the activity answers the open payment with activity_closed and the open
        // picker with null; a payment outcome arriving later meets the disposed check in
        // MessageTask and is dropped.
        controller.pause().stop().destroy();
        cashier.countDown();
        assertEquals(Arrays.asList("activity_closed", "请在订单记录中刷新支付结果", null), pay.get());
        assertEquals(Collections.singletonList(null), pick.get());
    }

    @Test
    public void pickImageReturnsContentBytesOrError() {
        Dart dart = new Dart();
        ShadowActivity shadow = shadowOf(dart.activity);
        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = {1, 2, 3, 4};
        // The content resolver serves these bytes for the image URI.
        shadowOf(dart.activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes));
        AtomicReference<Object> reply = send(dart.activity, "com.brateno.app/image_picker", "pickImage", null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker is launched for a result under request code 6127.
        assertEquals(6127, picker.requestCode);
        // A second pick while one is open is refused.
        assertEquals("picker_busy", value(dart.call("com.brateno.app/image_picker", "pickImage", null)));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The reply is the image's raw bytes.
        assertArrayEquals(bytes, (byte[]) value(Dart.await(reply)));

        // Cancelled: null.
        reply = send(dart.activity, "com.brateno.app/image_picker", "pickImage", null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(null), reply.get());

        // Larger than 8 MB, or not a content URI: image_read_failed.
        Uri big = Uri.parse("content://media/external/images/media/8");
        // One byte over 8 MB is refused with the size message.
        shadowOf(dart.activity.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[8 * 1024 * 1024 + 1]));
        // A file URI is refused with the read-failure message even though it points at an image.
        Object[][] cases = {{big, "请选择8MB以内的图片"}, {Uri.parse("file:///sdcard/DCIM/a.jpg"), "图片读取失败，请重新选择"}};
        for (Object[] c : cases) {
            reply = send(dart.activity, "com.brateno.app/image_picker", "pickImage", null);
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData((Uri) c[0]));
            assertEquals(Arrays.asList("image_read_failed", c[1], null), Dart.await(reply));
        }
    }

    @Test
    public void pendingLinkIsHandedOutOnce() {
        Uri link = Uri.parse("https://app.example/invite/42");
        // A link in the launching intent is kept for Dart to take.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        MainActivity activity = controller.get();
        assertEquals(Collections.singletonList(link.toString()), send(activity, "com.brateno.app/links", "takePending", null).get());
        // Taking the link also clears it from the activity's intent, so a second take answers
        // null.
        assertNull(activity.getIntent().getData());
        assertEquals(Collections.singletonList(null), send(activity, "com.brateno.app/links", "takePending", null).get());
        Uri again = Uri.parse("https://app.example/invite/43");
        // A new intent while the activity runs supplies the next pending link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, again));
        assertEquals(Collections.singletonList(again.toString()), send(activity, "com.brateno.app/links", "takePending", null).get());
        assertEquals(Collections.singletonList(null), send(activity, "com.brateno.app/links", "takePending", null).get());
        // A file shared into the app is the listening import's, not a link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/pack.wushi")));
        assertEquals(Collections.singletonList(null), send(activity, "com.brateno.app/links", "takePending", null).get());
    }
}
