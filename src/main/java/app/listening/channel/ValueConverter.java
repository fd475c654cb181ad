/*
 * Maps a value by kind: kinds 0 to 2 give a byte's hex, kinds 3 and 4 pass a string to o0_2.o, and
 * others give base.Empty.VALUE.
 */
package app.listening.channel;

import com.google.crypto.tink.shaded.protobuf.o0_2;

public final class ValueConverter implements functions.Transform {
    public final int kind;

    public ValueConverter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
                // Two-digit lowercase hex of a single byte
                return String.format("%02x", (Byte) value);
            case 3:
            case 4:
                return o0_2.o((String) value);
            default:
                return base.Empty.VALUE;
        }
    }
}
