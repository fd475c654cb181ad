/*
 * Sorts in ascending time order: mode 0 compares File objects by lastModified, and any other mode
 * compares ReminderSpec objects by scheduledAtMillis. An element of the wrong type for the mode
 * throws ClassCastException.
 */
package app.channel;

import java.io.File;
import java.util.Comparator;

public final class TimestampComparator implements Comparator {
    public final int mode;

    public TimestampComparator(int mode) {
        this.mode = mode;
    }

    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                Long firstModified = ((File) first).lastModified();
                Long secondModified = ((File) second).lastModified();
                return firstModified == secondModified ? 0 : firstModified.compareTo(secondModified);
            default:
                Long firstAt = ((ReminderSpec) first).scheduledAtMillis;
                Long secondAt = ((ReminderSpec) second).scheduledAtMillis;
                return firstAt == secondAt ? 0 : firstAt.compareTo(secondAt);
        }
    }
}
