/*
 * Drives WeChat pay, sign-in and share through the app's channels on a Robolectric device.
 * installWechat makes WeChat count as installed, the sent request is read back as the next started
 * activity, and callback plays WeChat's answer by launching a wxapi entry activity with response
 * extras. A sign-in answers only when a matching response, an error or the 120-second timeout
 * arrives, so tests read its reply from the reference that authorize returns. Static fields of
 * WechatLoginChannel and ReminderScheduler are reset before each test.
 */
package com.brateno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import app.channel.ReminderScheduler;
import app.channel.WechatLoginChannel;
import com.brateno.app.wxapi.WXEntryActivity;
import com.brateno.app.wxapi.WXPayEntryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat pay and WeChat sign-in and share, with the callbacks the WeChat app delivers. */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    static final String APP_ID = "wx0123456789abcdef";
    /**
     * Lower-case hexadecimal, 48 characters. The same value upper-cased is refused as INVALID at
     * the first authorize below.
     */
    static final String STATE = "0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * These static fields outlive a single test in the same process. A sign-in left pending would
     * make the next test's authorize answer BUSY.
     */
    @Before
    public void clearStatics() {
        WechatLoginChannel.pendingCallback = null;
        WechatLoginChannel.state = "";
        WechatLoginChannel.appId = "";
        ReminderScheduler.listener = null;
        ReminderScheduler.pendingValue = null;
    }

    /**
     * Lets the package manager know com.tencent.mm, which is all that the shown WXAPIFactory's
     * isWXAppInstalled asks.
     */
    static void installWechat(Dart dart) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(dart.activity.getPackageManager()).installPackage(info);
    }

    /** The WeChat app calling back into the app's wxapi activity. */
    static boolean callback(Class<? extends android.app.Activity> entry, int type, int errCode, String code, String state) {
        // The extras are named as the shown handleIntent reads them, and type picks the response
        // class (1 sign-in, 2 share, 5 pay). The result is whether the entry activity finished
        // itself after handling the intent.
        Intent intent = new Intent().putExtra("type", type).putExtra("errCode", errCode)
                .putExtra("errStr", "str").putExtra("transaction", "tx-1")
                .putExtra("code", code).putExtra("state", state);
        return Robolectric.buildActivity(entry, intent).setup().get().isFinishing();
    }

    static Map<String, Object> payArgs() {
        Map<String, Object> args = new HashMap<>();
        // Each value is its key plus "-v", e.g. prepayId gives "prepayId-v", so an extra on the
        // sent intent shows which argument it came from.
        for (String key : new String[]{"partnerId", "prepayId", "packageValue", "nonce", "timestamp", "signature"}) args.put(key, key + "-v");
        args.put("appId", APP_ID);
        return args;
    }

    @Test
    public void wechatPayLaunchesAndResultReachesStream() {
        Dart dart = new Dart();
        String ch = "com.brateno.app/wechat_pay";
        assertEquals(Collections.singletonList(Map.of("accepted", false, "code", "wechat_not_installed")), dart.call(ch, "launch", payArgs()));
        installWechat(dart);
        Map<String, Object> missing = payArgs();
        // A signature of one space counts as missing, not as a value.
        missing.put("signature", " ");
        assertEquals(Arrays.asList("wechat_launch_failed", "Missing WeChat payment parameter", null), dart.call(ch, "launch", missing));
        assertEquals(Collections.singletonList(Map.of("accepted", true, "code", "launched")), dart.call(ch, "launch", payArgs()));
        Intent sent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("prepayId-v", sent.getStringExtra("prepayId"));
        // The channel's signature argument arrives as PayReq's field sign.
        assertEquals("signature-v", sent.getStringExtra("sign"));

        // The result arrives before Dart listens: it is kept, then sent once on listen.
        List<Object> events = new ArrayList<>();
        // Records every message sent to the results channel, so it would also see anything sent
        // before listen.
        dart.activity.getFlutterEngine().getDartExecutor().setListener("com.brateno.app/wechat_pay_results", events::add);
        // Type 5 with errCode 0, sent before anyone has listened.
        assertTrue(callback(WXPayEntryActivity.class, 5, 0, null, null));
        assertEquals(Collections.emptyList(), events);
        dart.call("com.brateno.app/wechat_pay_results", "listen", null);
        assertEquals(Collections.singletonList(Map.of("errCode", 0, "errStr", "str", "transaction", "tx-1")), events);
        // A share response is not a pay result; an intent without a response still answers -1.
        assertTrue(callback(WXPayEntryActivity.class, 2, 0, null, null));
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get().isFinishing());
        // The share response added no event; only the empty intent's errCode -1 did.
        assertEquals(2, events.size());
        assertEquals(-1, ((Map<?, ?>) events.get(1)).get("errCode"));

        // WeChat installed but its entry refuses the request.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        assertEquals(Collections.singletonList(Map.of("accepted", false, "code", "wechat_launch_rejected")), dart.call(ch, "launch", payArgs()));
    }

    /**
     * Sends without waiting for an answer, then runs the main looper's queued work. The reference
     * holds Dart.NO_REPLY until the channel answers, so callers check it after each callback.
     */
    AtomicReference<Object> authorize(Dart dart) {
        AtomicReference<Object> reply = AppChannelsTest.send(dart.activity, "prayer_app/wechat_login", "authorize", Map.of("appId", APP_ID, "state", STATE));
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void authorizeAnswersWechatResponse() {
        Dart dart = new Dart();
        installWechat(dart);
        assertEquals("INVALID", AppChannelsTest.value(dart.call("prayer_app/wechat_login", "authorize", Map.of("appId", APP_ID, "state", STATE.toUpperCase()))));
        AtomicReference<Object> reply = authorize(dart);
        Intent sent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(STATE, sent.getStringExtra("state"));
        assertEquals("snsapi_userinfo", sent.getStringExtra("scope"));
        assertEquals(Dart.NO_REPLY, reply.get());
        // BUSY even with empty arguments, because the pending sign-in is checked before the
        // arguments.
        assertEquals("BUSY", AppChannelsTest.value(dart.call("prayer_app/wechat_login", "authorize", Map.of())));
        // Share is also refused while a sign-in is pending.
        assertEquals("BUSY", AppChannelsTest.value(dart.call("prayer_app/wechat_login", "shareWebpage", Map.of("appId", APP_ID, "url", "https://app.example/"))));
        // Another request's state is ignored; the matching one answers with code and state.
        assertTrue(callback(WXEntryActivity.class, 1, 0, "OTHER", STATE.replace('0', 'f')));
        assertEquals(Dart.NO_REPLY, reply.get());
        assertTrue(callback(WXEntryActivity.class, 1, 0, "CODE", STATE));
        assertEquals(Collections.singletonList(Map.of("code", "CODE", "state", STATE)), reply.get());

        // Each row holds errCode, code, then the message the sign-in error carries; errCode 0 with
        // an empty code still fails.
        Object[][] failures = {{-2, "CODE", "已取消微信登录"}, {-1, "CODE", "微信授权失败，请重试或使用手机号登录"}, {0, "", "微信授权结果无效"}};
        for (Object[] f : failures) {
            // A fresh sign-in each time works only because the previous one was answered;
            // otherwise it would be BUSY.
            reply = authorize(dart);
            callback(WXEntryActivity.class, 1, (Integer) f[0], (String) f[1], STATE);
            assertEquals(Arrays.asList("WECHAT_AUTH", f[2], null), reply.get());
        }

        // No answer within 120 s ends the sign-in; a late response changes nothing.
        reply = authorize(dart);
        // After 119 s the sign-in is still pending; the next second reaches the 120 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(Dart.NO_REPLY, reply.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("WECHAT_AUTH", "微信授权超时，请重试", null), reply.get());
        callback(WXEntryActivity.class, 1, 0, "LATE", STATE);
        assertEquals(Arrays.asList("WECHAT_AUTH", "微信授权超时，请重试", null), reply.get());

        // WeChat cannot be opened: answered at once, nothing left pending.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        reply = authorize(dart);
        assertEquals(Arrays.asList("WECHAT_AUTH", "无法打开微信，请使用手机号登录", null), reply.get());
        // Cleared at once, so a later authorize is not BUSY.
        assertNull(WechatLoginChannel.pendingCallback);
    }

    @Test
    public void shareWebpageSendsAppIconThumbnail() {
        Dart dart = new Dart();
        String ch = "prayer_app/wechat_login";
        Map<String, Object> args = Map.of("appId", APP_ID, "url", "https://app.example/");
        assertEquals("NOT_INSTALLED", AppChannelsTest.value(dart.call(ch, "shareWebpage", args)));
        installWechat(dart);
        // A URL on another host is refused before anything is sent.
        assertEquals("INVALID", AppChannelsTest.value(dart.call(ch, "shareWebpage", Map.of("appId", APP_ID, "url", "https://evil.example/"))));
        assertEquals(Collections.singletonList(true), dart.call(ch, "shareWebpage", args));
        Intent sent = shadowOf(dart.activity).getNextStartedActivity();
        // 2 is the share command type that SendMessageToWX.Req writes.
        assertEquals(2, sent.getIntExtra("type", 0));
        assertEquals("https://app.example/", sent.getStringExtra("webpageUrl"));
        byte[] thumb = sent.getByteArrayExtra("thumbData");
        Bitmap icon = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The thumbnail is a 64 by 64 image, decoded from the bytes the request carried.
        assertEquals(64, icon.getWidth());
        assertEquals(64, icon.getHeight());
    }
}
