/*
 * Opens an InputStream on a content Uri through the activity's ContentResolver. Kind 0 first
 * queries the _size column. When a size is reported, it rejects the import with an ImportException
 * if the size is out of range or would not fit in the storage directory's free space. Other kinds
 * skip these checks. Both paths turn a null stream into IllegalArgumentException, and any
 * throwable is rethrown unchanged.
 */
package app.channel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import java.io.InputStream;

public final class StreamOpener implements Function0 {
    public final int kind;
    public final ListeningController controller;
    public final Uri uri;

    public StreamOpener(ListeningController controller, Uri uri, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    ContentResolver contentResolver = controller.activity.getContentResolver();
                    String[] projection = {"_size"};
                    Cursor cursor = contentResolver.query(this.uri, projection, null, null, null);
                    // A null cursor, an empty result or a null size skips both checks, and the
                    // stream is still opened.
                    if (cursor != null) {
                        try {
                            // Reject implausible package sizes and imports that would not fit into free storage
                            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                                long size = cursor.getLong(0);
                                // Accepted sizes run from 13 bytes up to 8589934592 bytes (8 GiB)
                                // inclusive, so a 12-byte file and one of 8589934593 bytes are
                                // both rejected.
                                if (13L > size || size >= 8589934593L) {
                                    throw new ImportException("package_size_invalid",
                                            "\u97f3\u9891\u5305\u5927\u5c0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u786e\u8ba4\u6587\u4ef6\u5df2\u4e0b\u8f7d\u5b8c\u6574");
                                }
                                // Keeps 1 MiB (1048576 bytes) of headroom: a 100000000-byte
                                // package needs more than 101048576 usable bytes.
                                if (controller.storageDir.getUsableSpace() <= size + 1048576L) {
                                    throw new ImportException("package_no_space",
                                            "\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u91cd\u65b0\u5bfc\u5165");
                                }
                            }
                        } catch (Throwable th) {
                            // Rethrows the failure after closeFinally closes the cursor; any error
                            // from the close is added to the original as suppressed.
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(cursor, th);
                            }
                        }
                        // On the normal path the cursor is closed with no pending cause before the
                        // stream is opened.
                        CloseableKt.closeFinally(cursor, null);
                    }
                    // The stream is opened only after the checks pass; it goes back to the caller
                    // open.
                    InputStream inputStream = controller.activity.getContentResolver().openInputStream(this.uri);
                    if (inputStream == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    return inputStream;
                }
                default: {
                    InputStream inputStream = this.controller.activity.getContentResolver().openInputStream(this.uri);
                    if (inputStream == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    return inputStream;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
