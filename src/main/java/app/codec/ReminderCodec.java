/*
 * Turns a JSON object into a ReminderSpec: required fields are read strictly and the rest fall
 * back to defaults.
 */
package app.codec;

import app.channel.ReminderSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one stored reminder, the inverse of ReminderScheduler.saveReminders. An entry without an
 * id or a numeric scheduledAtMillis throws; other fields take the defaults the "schedule" call
 * uses: mode "silent", soundCode "custom", type "due", and empty strings.
 */
public final class ReminderCodec {
    private ReminderCodec() {
    }

    /**
     * getLong also accepts a numeric string such as "12345", while a non-numeric value throws
     * JSONException.
     */
    public static ReminderSpec fromJson(JSONObject object) throws JSONException {
        // Arguments are positional in ReminderSpec's order, so two swapped strings would still
        // build.
        return new ReminderSpec(
                object.getString("id"),
                object.optString("title", ""),
                object.optString("body", ""),
                object.getLong("scheduledAtMillis"),
                object.optString("mode", "silent"),
                object.optString("soundCode", "custom"),
                object.optString("customSoundPath", ""),
                object.optString("scheduleKey", ""),
                object.optString("type", "due"));
    }
}
