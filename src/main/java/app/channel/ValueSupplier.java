/*
 * Returns a value chosen by kind: kind 0 gives elapsedRealtime milliseconds since boot, boxed as a
 * Long. Any other kind gives the current reminder alarm's token, or null when no alarm is active.
 */
package app.channel;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import reminders.ReminderPlayback;

import java.util.Map;

public final class ValueSupplier implements Function0 {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SystemClock.elapsedRealtime();
            default: {
                Map currentAlarm = ReminderPlayback.currentAlarm();
                if (currentAlarm != null) {
                    return (String) currentAlarm.get("token");
                }
                return null;
            }
        }
    }
}
