/*
 * Holds an immutable set copied from a list. The shared EMPTY instance is built from an empty
 * list, and the constructor's long argument is ignored.
 */
package com.cyvevel.sync.core;

import java.util.List;

public final class EmptyItemList implements MarkerInterface {
    public static final EmptyItemList EMPTY;
    public final ImmutableSet items;

    static {
        ImmutableSetIterator emptyIterator = ImmutableSet.EMPTY_ITERATOR;
        EMPTY = new EmptyItemList(ImmutableList2.EMPTY, 0L);
        Integer.toString(0, 36);
        Integer.toString(1, 36);
    }

    public EmptyItemList(List list, long unused) {
        this.items = ImmutableSet.copyOf(list);
    }
}
