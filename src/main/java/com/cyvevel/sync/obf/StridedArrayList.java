/*
 * Read-only list over every second slot of a backing array, starting at offset, and marked as a
 * partial view.
 */
package com.cyvevel.sync.obf;

import java.util.Objects;

public final class StridedArrayList extends FixedList {
    public final transient Object[] elements;
    public final transient int size;
    public final transient int offset;

    public StridedArrayList(Object[] elements, int offset, int size) {
        this.elements = elements;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final Object get(int i) {
        Checks.checkIndex(i, this.size);
        // Element i is elements[offset + 2*i]: offset 1 and size 3 read slots 1, 3 and 5; a null
        // slot throws.
        Object element = this.elements[i * 2 + this.offset];
        Objects.requireNonNull(element);
        return element;
    }

    @Override
    public final int size() {
        return this.size;
    }
}
