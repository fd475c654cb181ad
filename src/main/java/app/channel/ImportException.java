package app.channel;

public final class ImportException extends Exception {
    public final String code;

    /**
     * The code is stored as passed, apart from the message.
     */
    public ImportException(String code2, String str) {
        super(str);
        C2.h_2.e("message", str);
        this.code = code2;
    }
}
