package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import reminders.MediaSessionRegistry;

import java.util.Arrays;

/**
 * Kinds 0 to 2 format a Byte as two lowercase hex digits. Kinds 3 and 4 pass a String key to
 * MediaSessionRegistry.lookup. Any other kind returns Unit.INSTANCE.
 */
public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                byte byteValue = ((Byte) obj).byteValue();
                // %02x on a Byte prints its unsigned value: -1 gives ff, 10 gives 0a.
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            }
            case 1: {
                byte byteValue = ((Byte) obj).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            }
            case 2: {
                byte byteValue = ((Byte) obj).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            }
            case 3: {
                String key = (String) obj;
                return MediaSessionRegistry.lookup(key);
            }
            case 4: {
                String key = (String) obj;
                return MediaSessionRegistry.lookup(key);
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
