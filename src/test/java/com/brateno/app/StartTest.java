/*
 * Checks, in one Robolectric run, that each channel MainActivity registers answers a first call on
 * a bare device, made through Dart's call. The asserts show three reply shapes: a one-element list
 * holding the result on success, a three-element list of code, message and details on error, and
 * Dart.NO_REPLY while an answer is still pending.
 */
package com.brateno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity launches and every handler answers on its channel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void everyChannelAnswers() {
        Dart dart = new Dart();
        Map<?, ?> version = (Map<?, ?>) ((List<?>) dart.call("com.brateno.app/app_version", "installedVersion", null)).get(0);
        assertEquals("1.0.0", version.get("versionName"));
        assertEquals(Arrays.asList("invalid_legal_page", "Unknown legal page.", null), dart.call("com.brateno.app/legal", "open", Collections.singletonMap("path", "x")));
        assertEquals("invalid_legal_page", ((List<?>) dart.call("com.brateno.app/agreements", "open", null)).get(0));
        assertEquals(Collections.singletonList(false), dart.call("com.brateno.app/ringtone_preview", "isPlaying", null));
        assertTrue(((Map<?, ?>) ((List<?>) dart.call("com.brateno.app/reminders", "permissionStatus", null)).get(0)).containsKey("exactAlarmGranted"));
        // Empty arguments fail the parameter check before WeChat's absence is looked at. With full
        // arguments and no WeChat installed, the reply is instead a success map carrying
        // wechat_not_installed, as WechatTest shows.
        assertEquals("wechat_launch_failed", ((List<?>) dart.call("com.brateno.app/wechat_pay", "launch", Collections.emptyMap())).get(0));
        assertEquals(Collections.singletonList(null), dart.call("com.brateno.app/wechat_pay_results", "listen", null));
        assertEquals("invalid_order", ((List<?>) dart.call("com.brateno.app/payment", "pay", null)).get(0));
        // The first pick stays pending, so the second, made while the first waits, is turned away
        // as picker_busy. Swapping these two lines breaks both asserts.
        assertEquals(Dart.NO_REPLY, dart.call("com.brateno.app/image_picker", "pickImage", null));
        assertEquals("picker_busy", ((List<?>) dart.call("com.brateno.app/image_picker", "pickImage", null)).get(0));
        assertEquals(Collections.singletonList(null), dart.call("com.brateno.app/links", "takePending", null));
        assertEquals(Collections.singletonList(Collections.emptyList()), dart.call("com.brateno.app/listening", "packages", null));
        assertEquals("NOT_INSTALLED", ((List<?>) dart.call("prayer_app/wechat_login", "authorize", Map.of("appId", "wx0123456789abcdef", "state", "0123456789abcdef0123456789abcdef0123456789abcdef"))).get(0));
        // This only checks that status answers at all; its value is not checked.
        assertNotEquals(Dart.NO_REPLY, dart.call("com.brateno.app/listening", "status", null));
    }
}
