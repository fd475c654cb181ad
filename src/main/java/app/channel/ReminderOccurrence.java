/*
 * Value that pairs a non-null reminder id with an occurrence time in milliseconds; two occurrences
 * are equal only when both the id and the time match.
 */
package app.channel;

import kotlin.jvm.internal.Intrinsics;

public final class ReminderOccurrence {

    public final String id;
    public final long atMillis;

    public ReminderOccurrence(String id, long atMillis) {
        // A null id throws here, which lets hashCode call id.hashCode without a null check.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.atMillis = atMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReminderOccurrence)) {
            return false;
        }
        ReminderOccurrence other = (ReminderOccurrence) obj;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (this.atMillis != other.atMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the id's hash times 31 plus the time's hash, built from the same two fields
        // that equals compares.
        return Long.hashCode(this.atMillis) + (this.id.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ReminderOccurrence(id=" + this.id + ", atMillis=" + this.atMillis + ")";
    }
}
