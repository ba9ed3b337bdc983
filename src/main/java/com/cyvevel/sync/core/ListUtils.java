/*
 * Thin wrappers over Arrays.asList and LinkedHashSet that build lists and sets from arrays or
 * varargs.
 */
package com.cyvevel.sync.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Lists and sets made from given values. */
public final class ListUtils {
    private ListUtils() {}

    /** A fixed-size list backed by the values. */
    public static List listOf(Object... elements) {
        // The list writes through to the array: set works, while add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(elements);
    }

    public static List asList(Object[] elements) {
        return Arrays.asList(elements);
    }

    /** The values in their order, each once. */
    public static Set setOf(Object... elements) {
        // setOf("a", "b", "a") gives [a, b], in first-occurrence order.
        return new LinkedHashSet(Arrays.asList(elements));
    }

    /** The elements of first, then those of second. */
    public static ArrayList merge(Collection first, Iterable second) {
        ArrayList list = new ArrayList(first);
        CollectionUtils.addAll(list, second);
        return list;
    }
}
