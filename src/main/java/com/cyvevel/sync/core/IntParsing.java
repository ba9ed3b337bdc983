/*
 * Wraps Integer.parseInt in a throwing form and a null-returning form.
 */
package com.cyvevel.sync.core;

/** Decimal ints read from text. */
public final class IntParsing {
    private IntParsing() {}

    /** Throws NumberFormatException when the text is not a decimal int. */
    public static int parseInt(String text) {
        return Integer.parseInt(text);
    }

    /** The int, or null when the text is not one. */
    public static Integer parseIntOrNull(String text) {
        // "42" and "-7" parse; "1.5", "" and null give null, since parseInt throws
        // NumberFormatException for all three.
        try {
            return Integer.valueOf(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
