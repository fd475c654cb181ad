/*
 * Builds vibration attributes marked as alarm usage.
 */
package compat;

import android.os.VibrationAttributes;

/** Vibration attributes for alarms (API 33 and up). */
public final class VibrationAttributesBuilder {
    public static VibrationAttributes.Builder newBuilder() {
        return new VibrationAttributes.Builder();
    }

    public static VibrationAttributes.Builder setAlarmUsage(VibrationAttributes.Builder builder) {
        // Marks the vibration as an alarm so the system applies its alarm policies to it.
        return builder.setUsage(VibrationAttributes.USAGE_ALARM);
    }
}
