package app.channel;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

/**
 * An immutable snapshot of playback: whether it is playing, its position, its duration and its
 * title. equals compares all four fields and treats two null titles as equal, and hashCode matches
 * that.
 */
public final class PlaybackStatus {
    public final boolean playing;
    public final long position;
    public final long duration;
    public final String title;

    public PlaybackStatus(boolean playing, long position, long duration, String title) {
        this.playing = playing;
        this.position = position;
        this.duration = duration;
        this.title = title;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackStatus)) {
            return false;
        }
        PlaybackStatus other = (PlaybackStatus) obj;
        if (this.playing != other.playing) {
            return false;
        }
        if (this.position != other.position) {
            return false;
        }
        if (this.duration != other.duration) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A null title, which equals accepts, counts as 0. The fields combine with multiplier 31 in
        // the order playing, position, duration, title, consistent with equals.
        return Objects.hashCode(this.title) + ((Long.hashCode(this.duration) + ((Long.hashCode(this.position) + (Boolean.hashCode(this.playing) * 31)) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("Status(playing=");
        sb.append(this.playing);
        sb.append(", position=");
        sb.append(this.position);
        sb.append(", duration=");
        sb.append(this.duration);
        sb.append(", title=");
        // The title goes through string concatenation, so a null title prints as "null".
        // Status(true, 5000, 60000, "A") prints as Status(playing=true, position=5000,
        // duration=60000, title=A).
        return sb.toString() + this.title + ")";
    }
}
