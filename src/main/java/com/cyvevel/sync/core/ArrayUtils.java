package com.cyvevel.sync.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Joins, copies and lists of arrays. */
public final class ArrayUtils {
    private ArrayUtils() {}

    /** Each byte through transform, with nothing between them (for example hex digits). */
    public static String joinToString(byte[] bytes, ValueFunction transform) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            CollectionUtils.appendElement(builder, Byte.valueOf(value), transform);
        }
        return builder.toString();
    }

    /** The bytes of first followed by those of second. */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static List toList(Object[] elements) {
        return new ArrayList(Arrays.asList(elements));
    }
}
