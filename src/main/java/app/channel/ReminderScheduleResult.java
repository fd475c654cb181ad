/*
 * Value that reports how many reminders were scheduled and whether exact-alarm permission was
 * granted.
 */
package app.channel;

public final class ReminderScheduleResult {
    public final boolean exactAlarmGranted;
    public final int scheduledCount;

    /**
     * The arguments come count first and flag second, the reverse of the order in which the fields
     * are declared.
     */
    public ReminderScheduleResult(int scheduledCount, boolean exactAlarmGranted) {
        this.scheduledCount = scheduledCount;
        this.exactAlarmGranted = exactAlarmGranted;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReminderScheduleResult)) {
            return false;
        }
        ReminderScheduleResult reminderScheduleResult = (ReminderScheduleResult) other;
        if (scheduledCount != reminderScheduleResult.scheduledCount) {
            return false;
        }
        if (exactAlarmGranted != reminderScheduleResult.exactAlarmGranted) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, 3 scheduled with the permission granted gives 3*31 + 1231 = 1324.
        return Boolean.hashCode(exactAlarmGranted) + Integer.hashCode(scheduledCount) * 31;
    }

    @Override
    public final String toString() {
        return "ReminderScheduleResult(scheduledCount=" + scheduledCount + ", exactAlarmGranted=" + exactAlarmGranted + ")";
    }
}
