/*
 * An index-based iterator over a list; remove keeps Iterator's default, which throws.
 */
package com.cyvevel.sync.core;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Walks a list, such as the entries of an enum, from its first element. */
public final class EnumEntryIterator implements Iterator {
    public final List list;
    /**
     * Starts at 0 and only grows. The list is read live, so a change to it during iteration is
     * seen by the next call.
     */
    public int index;

    public EnumEntryIterator(List list) {
        this.list = list;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.list.size();
    }

    @Override
    public final Object next() {
        // With a list of 4 elements, the fifth call to next throws.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return this.list.get(this.index++);
    }
}
