/*
 * Holds one process-wide flag and an integer range clamp.
 */
package com.cyvevel.sync.core;

/** Small helpers of the file manager's screens. */
public final class ViewUtils {
    /** Set when MainActivity starts the auto-login, so it runs at most once per process. */
    public static boolean autoLoginStarted;

    private ViewUtils() {}

    /** value held within min..max; an empty range (max below min) is an error. */
    public static int coerceIn(int value, int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum " + min + ".");
        }
        // Range 0..10: 15 gives 10, -3 gives 0 and 7 stays 7; when min equals max the result is
        // always min.
        return value < min ? min : value > max ? max : value;
    }
}
