/*
 * Starts MainActivity under Robolectric and drives its Flutter engine from a test, as Dart code
 * would. call() sends a MethodCall on a channel. await() then idles the main looper until the
 * reply callback fills an AtomicReference, which starts at the NO_REPLY sentinel. fromJson turns
 * org.json trees into the plain maps, lists and scalars that the standard codec yields, so JSON
 * fixtures can be compared with replies.
 */
package com.brateno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The Flutter side's part: launches MainActivity and sends method calls through its messenger. */
public final class Dart {
    /** What call() returns while no reply has come. */
    public static final Object NO_REPLY = "(no reply yet)";

    public final MainActivity activity;

    public Dart() {
        this(null);
    }

    public Dart(Intent intent) {
        // setup() runs create, start and resume, so the activity and its Flutter engine exist
        // before any call. An intent, when given, becomes the launch intent.
        activity = (intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
    }

    /** Sends one call and waits up to five seconds for its reply envelope: [value], [code, message, details] or null. */
    public Object call(String channel, String method, Object arguments) {
        AtomicReference<Object> reply = new AtomicReference<>(NO_REPLY);
        // The reply callback runs on the main looper, so the reference stays at NO_REPLY until
        // await idles it.
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply::set);
        return await(reply);
    }

    /** Runs the main looper until the reply has come or five seconds have passed. */
    public static Object await(AtomicReference<Object> reply) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling first runs every handler already queued, so a reply posted synchronously is
            // seen on the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            // The sentinel is compared by identity, so a null reply still counts as arrived. After
            // five seconds the sentinel itself is returned.
            if (reply.get() != NO_REPLY || System.currentTimeMillis() > end) return reply.get();
            try {
                // A short sleep lets work from other threads post to the looper before the next
                // idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return reply.get();
            }
        }
    }

    /** JSON text as the standard codec's values: Map, List, String, Integer, Long, Double, Boolean or null. */
    public static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).opt(i)));
            return list;
        }
        // JSONObject.NULL becomes null. Strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
