/*
 * Builds the ordered list of track numbers for a language, an edition and an optional inclusive
 * range, checking every input and throwing IllegalArgumentException when one fails.
 */
package tracks;

import java.util.ArrayList;
import java.util.List;

/**
 * The track catalogue: the exact, ordered track numbers a package manifest must list for its
 * language and edition. Each language ("zh", "foreign") has tracks 1 to FULL_TRACKS; the "full"
 * edition holds them all and the "preview" edition the first PREVIEW_TRACKS. A package that covers
 * part of an edition names it with rangeStart and rangeEnd (inclusive; a missing bound is the
 * edition's first or last track).
 */
public final class TrackPlan {
    public static final int FULL_TRACKS = 50;
    public static final int PREVIEW_TRACKS = 5;

    public static List<Integer> trackNumbers(String language, String edition, Integer rangeStart, Integer rangeEnd) {
        // Only the two known languages pass; the language decides whether the call is allowed but
        // never changes the numbers returned.
        if (!language.equals("zh") && !language.equals("foreign")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int last;
        if (edition.equals("full")) {
            last = FULL_TRACKS;
        } else if (edition.equals("preview")) {
            last = PREVIEW_TRACKS;
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Null bounds default to the edition's ends, so preview with no range gives 1 to 5.
        int start = rangeStart != null ? rangeStart.intValue() : 1;
        int end = rangeEnd != null ? rangeEnd.intValue() : last;
        // Example: full with 48 and null gives 48, 49, 50; preview with 3 and 7 fails because 7
        // exceeds 5, and 4 and 2 fail as a reversed range.
        if (start < 1 || end > last || start > end) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ArrayList<Integer> numbers = new ArrayList<>(end - start + 1);
        for (int number = start; number <= end; number++) {
            numbers.add(Integer.valueOf(number));
        }
        return numbers;
    }
}
