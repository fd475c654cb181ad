/*
 * Checked exception carrying a code beside its message; only the message is null-checked.
 */
package app.channel;

import kotlin.jvm.internal.Intrinsics;

public final class ImportException extends Exception {
    public final String code;

    public ImportException(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }
}
