/*
 * Value that holds a press's down time and whether the press was consumed, with equality, hash and
 * text over both fields.
 */
package app.channel;

public final class Press {
    public final long downTime;
    public final boolean consumed;

    public Press(long downTime, boolean consumed) {
        this.downTime = downTime;
        this.consumed = consumed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Press)) {
            return false;
        }
        Press press = (Press) obj;
        if (this.downTime != press.downTime) {
            return false;
        }
        if (this.consumed != press.consumed) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, downTime 2 and consumed false give 2*31 + 1237 = 1299.
        return Boolean.hashCode(this.consumed) + (Long.hashCode(this.downTime) * 31);
    }

    @Override
    public final String toString() {
        return "Press(downTime=" + this.downTime + ", consumed=" + this.consumed + ")";
    }
}
