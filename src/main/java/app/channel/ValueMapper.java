/*
 * Supplies small lambdas picked by kind; TaskRunnable uses kind 1 to join a SHA-256 digest into a
 * hex string.
 */
package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import reminders.ReminderPlayback;

/**
 * Kinds 0 to 2 format a Byte as two lowercase hex digits. Kinds 3 and 4 pass a String key to
 * ReminderPlayback.stopActive. Any other kind returns Unit.INSTANCE.
 */
public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                byte byteValue = ((Byte) value).byteValue();
                // %02x formats a negative Byte as its unsigned value, so byte -1 gives ff and byte
                // 10 gives 0a; kinds 1 and 2 give the same output.
                return String.format("%02x", byteValue);
            }
            case 1: {
                byte byteValue = ((Byte) value).byteValue();
                return String.format("%02x", byteValue);
            }
            case 2: {
                byte byteValue = ((Byte) value).byteValue();
                return String.format("%02x", byteValue);
            }
            case 3: {
                String key = (String) value;
                // Returns whatever stopActive returns, unchanged, for kind 3 and kind 4 alike.
                return ReminderPlayback.stopActive(key);
            }
            case 4: {
                String key = (String) value;
                return ReminderPlayback.stopActive(key);
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
