package app.channel;

import kotlin.jvm.internal.Intrinsics;

public final class ImportException extends Exception {
    public final String code;

    /**
     * The code is stored as passed, apart from the message.
     */
    public ImportException(String code2, String str) {
        super(str);
        Intrinsics.checkNotNullParameter(str, "message");
        this.code = code2;
    }
}
