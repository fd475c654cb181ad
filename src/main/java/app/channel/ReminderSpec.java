/*
 * Immutable description of one reminder: its id, text, scheduled time, mode, sound choice,
 * schedule key and type. Equality compares every field and allows null in all of them except id.
 * hashCode folds the same fields, so equal specs always hash alike.
 */
package app.channel;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ReminderSpec {

    public final String id;
    public final String title;
    public final String body;
    public final long scheduledAtMillis;
    public final String mode;
    public final String soundCode;
    public final String customSoundPath;
    public final String scheduleKey;
    public final String type;

    public ReminderSpec(String id, String title, String body, long scheduledAtMillis,
            String mode, String soundCode, String customSoundPath, String scheduleKey,
            String type) {
        // Only id is checked; every other reference field may be null, and equals, hashCode and
        // toString all accept that.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.title = title;
        this.body = body;
        this.scheduledAtMillis = scheduledAtMillis;
        this.mode = mode;
        this.soundCode = soundCode;
        this.customSoundPath = customSoundPath;
        this.scheduleKey = scheduleKey;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The pattern match binds that only when other is a ReminderSpec, so null and any other
        // type return false.
        if (!(other instanceof ReminderSpec that)) return false;
        // All nine comparisons run before they are combined, so none of them short-circuits; the
        // result is the same as a chained check.
        boolean idEq = Intrinsics.areEqual(this.id, that.id);
        boolean titleEq = Intrinsics.areEqual(this.title, that.title);
        boolean bodyEq = Intrinsics.areEqual(this.body, that.body);
        boolean timeEq = this.scheduledAtMillis == that.scheduledAtMillis;
        boolean modeEq = Intrinsics.areEqual(this.mode, that.mode);
        boolean soundEq = Intrinsics.areEqual(this.soundCode, that.soundCode);
        boolean customEq = Intrinsics.areEqual(this.customSoundPath, that.customSoundPath);
        boolean keyEq = Intrinsics.areEqual(this.scheduleKey, that.scheduleKey);
        boolean typeEq = Intrinsics.areEqual(this.type, that.type);
        return idEq && titleEq && bodyEq && timeEq && modeEq && soundEq && customEq && keyEq && typeEq;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order, each step multiplying by 31, so reordering them
        // changes every hash. A null field, which equals accepts, counts as 0.
        int result = this.id.hashCode();
        result = result * 31 + Objects.hashCode(this.title);
        result = result * 31 + Objects.hashCode(this.body);
        // Long.hashCode XORs the high and low 32 bits of the time, so times that differ only in
        // the high bits still affect the hash.
        result = result * 31 + Long.hashCode(this.scheduledAtMillis);
        result = result * 31 + Objects.hashCode(this.mode);
        result = result * 31 + Objects.hashCode(this.soundCode);
        result = result * 31 + Objects.hashCode(this.customSoundPath);
        result = result * 31 + Objects.hashCode(this.scheduleKey);
        result = result * 31 + Objects.hashCode(this.type);
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, and every field is printed as it stands.
        return "ReminderSpec(id=" + id + ", title=" + title + ", body=" + body
                + ", scheduledAtMillis=" + scheduledAtMillis + ", mode=" + mode
                + ", soundCode=" + soundCode + ", customSoundPath=" + customSoundPath
                + ", scheduleKey=" + scheduleKey + ", type=" + type + ")";
    }
}
