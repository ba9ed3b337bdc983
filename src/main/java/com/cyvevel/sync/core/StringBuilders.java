/*
 * Joins two or three strings in order; a null part is appended as the text "null", as
 * StringBuilder.append does.
 */
package com.cyvevel.sync.core;

/** Texts put together from parts. */
public final class StringBuilders {
    private StringBuilders() {}

    public static String concat(String first, String second) {
        return new StringBuilder().append(first).append(second).toString();
    }

    public static String concat(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third).toString();
    }
}
