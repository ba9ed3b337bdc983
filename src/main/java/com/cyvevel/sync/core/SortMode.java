/*
 * SortComparator sorts DATE and SIZE in descending order, and falls back to name ordering for
 * NAME.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Orders of MainActivity's file lists. The sort button steps through them in this order, and
 * the choice is saved by name as "file_sort_mode".
 */
public enum SortMode {
    NAME,
    DATE,
    SIZE;

    /**
     * values() returns a new array on each call; this list is built once and cannot be changed by
     * callers.
     */
    public static final List entries = Collections.unmodifiableList(Arrays.asList(values()));
}
