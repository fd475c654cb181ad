/*
 * Resolves a ringtone code to the URI of its raw resource, or null.
 */
package audio;

import android.content.Context;
import android.net.Uri;

/**
 * Built-in ringtones are bundled as res/raw/<code>.
 */
public final class BuiltinAudioUtils {
    private BuiltinAudioUtils() {
    }

    /**
     * The android.resource URI of the built-in ringtone for code, or null for "custom" and for a
     * code that has no bundled sound.
     */
    public static Uri resolveSoundUri(Context context, String code) {
        if (code == null || code.equals("custom")) {
            return null;
        }
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no raw resource has that name.
        if (context.getResources().getIdentifier(code, "raw", packageName) == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + packageName + "/raw/" + code);
    }
}
