/*
 * Maps a ringtone code to an access level, then uses that level and a premium end time to decide
 * whether the code may be used now.
 */
package access;

/**
 * The built-in ringtone catalogue: codes ringtone_1 to ringtone_4 (bundled as res/raw/<code>).
 * ringtone_1 and ringtone_2 are free (level 1); ringtone_3 and ringtone_4 need premium (level 2),
 * so they are allowed only while the premium period lasts, and their preview ends with it.
 */
public final class RingtoneAccess {
    /**
     * FREE and PREMIUM are the only values premiumLevel returns apart from null.
     */
    public static final int FREE = 1;
    public static final int PREMIUM = 2;

    /**
     * Only static members, so no instances.
     */
    private RingtoneAccess() {
    }

    /** The level of a built-in code, or null for "custom" and unknown codes. */
    public static Integer premiumLevel(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "ringtone_1":
            case "ringtone_2":
                return FREE;
            case "ringtone_3":
            case "ringtone_4":
                return PREMIUM;
            default:
                return null;
        }
    }

    /** Free codes always; premium codes only while premiumUntil is after now; unknown codes never. */
    public static boolean isAllowed(String code, long premiumUntil, long nowMillis) {
        Integer level = premiumLevel(code);
        if (level == null) {
            return false;
        }
        // The comparison is strict. With premiumUntil 5000, a premium code is allowed at now 4999
        // and refused at 5000. premiumUntil 0, the value when nothing is stored, refuses it at any
        // positive now.
        return level == FREE || premiumUntil > nowMillis;
    }
}
