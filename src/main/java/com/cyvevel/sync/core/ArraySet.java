package com.cyvevel.sync.core;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A small set kept in two arrays, the hash of each element beside it, in the order added. The
 * caller may give both arrays a capacity before the first add.
 */
public final class ArraySet extends AbstractSet {
    public int[] hashes = EmptyArrays.INTS;
    public Object[] values = EmptyArrays.OBJECTS;
    public int size;

    @Override
    public final boolean add(Object element) {
        int hash = element == null ? 0 : element.hashCode();
        for (int index = 0; index < this.size; index++) {
            if (this.hashes[index] == hash && Checks.areEqual(this.values[index], element)) {
                return false;
            }
        }
        if (this.size == this.hashes.length) {
            int capacity = Math.max(4, this.size * 2);
            this.hashes = Arrays.copyOf(this.hashes, capacity);
            this.values = Arrays.copyOf(this.values, capacity);
        }
        this.hashes[this.size] = hash;
        this.values[this.size] = element;
        this.size++;
        return true;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final Iterator iterator() {
        return Arrays.asList(this.values).subList(0, this.size).iterator();
    }
}
