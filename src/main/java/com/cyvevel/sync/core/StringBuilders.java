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

    public static String concat2(String first, String second) {
        return concat(first, second);
    }

    public static String concat3(String first, String second, String third) {
        return concat(first, second, third);
    }
}
