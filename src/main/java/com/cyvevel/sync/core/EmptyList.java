/*
 * A size-zero list singleton; AbstractList supplies the rest, so add and set throw
 * UnsupportedOperationException and get throws for every index.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/** The shared read-only list without elements. */
public final class EmptyList extends AbstractList implements RandomAccess, Serializable {
    public static final EmptyList INSTANCE = new EmptyList();
    /**
     * EMPTY is the same object as INSTANCE.
     */
    public static final EmptyList EMPTY = INSTANCE;

    private EmptyList() {}

    @Override
    public final int size() {
        return 0;
    }

    @Override
    public final Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + '.');
    }
}
