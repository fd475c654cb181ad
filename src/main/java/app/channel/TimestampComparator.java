package app.channel;

import java.io.File;
import java.util.Comparator;

public final class TimestampComparator implements Comparator {
    public final int mode;

    public TimestampComparator(int mode) {
        this.mode = mode;
    }

    /**
     * Mode 0 sorts Files by lastModified, oldest first; any other mode sorts ReminderSpecs by
     * scheduledAtMillis, earliest first.
     */
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                Long valueOf = Long.valueOf(((File) obj).lastModified());
                Long valueOf2 = Long.valueOf(((File) obj2).lastModified());
                return valueOf == valueOf2 ? 0 : valueOf.compareTo(valueOf2);
            default:
                Long l = ((ReminderSpec) obj).scheduledAtMillis;
                Long l2 = ((ReminderSpec) obj2).scheduledAtMillis;
                return l == l2 ? 0 : l.compareTo(l2);
        }
    }
}
