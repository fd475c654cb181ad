package app.channel;

import android.os.SystemClock;

import config.ConfigInstance;
import functions.InputSupplier;
import reminders.MediaSessionRegistry;
import support.SharedInstance;

import java.util.Map;

/**
 * Builds a fresh value on each call. Kind 0 reads the monotonic clock, which wall-clock changes do
 * not affect. Kind 1 returns the current alarm token, or null when there is none.
 */
public final class ValueSupplier implements InputSupplier {
    public final int kind;

    public ValueSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Long.valueOf(SystemClock.elapsedRealtime());
            case 1: {
                Map currentAlarm = MediaSessionRegistry.currentAlarm();
                if (currentAlarm != null) {
                    return (String) currentAlarm.get("token");
                }
                return null;
            }
            case 2:
                return new SharedInstance();
            default:
                return new ConfigInstance(1);
        }
    }
}
