/*
 * A ring buffer of objects used as a stack: addLast pushes at the tail, removeLast pops from it,
 * and the iterator walks from oldest to newest. All three locate slots with head, count and
 * wrapIndex together.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable ring of elements, used as a stack: count elements from index head, wrapping around
 * the end of elements.
 */
public final class NodeStack implements Iterable {
    /**
     * Starts with room for 10 and doubles whenever it is full.
     */
    public Object[] elements = new Object[10];
    public int head;
    /**
     * Number of live elements, stored from head forward.
     */
    public int count;

    public final int getCount() {
        return count;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    /** An index past the end of elements wraps to the start. */
    public final int wrapIndex(int index) {
        // Subtracts the length once, which suffices because callers pass head plus an offset below
        // the length, so the index stays under twice the length.
        return index >= elements.length ? index - elements.length : index;
    }

    public final void addLast(Object element) {
        if (count == elements.length) {
            // Growth copies in logical order to the front of a doubled array: a full 10 becomes 20
            // with elements at 0 to 9 and head 0.
            Object[] grown = new Object[elements.length * 2];
            for (int i = 0; i < count; i++) grown[i] = elements[wrapIndex(head + i)];
            elements = grown;
            head = 0;
        }
        elements[wrapIndex(head + count)] = element;
        count++;
    }

    public final Object removeLast() {
        if (count == 0) throw new NoSuchElementException("ArrayDeque is empty.");
        int index = wrapIndex(head + count - 1);
        Object element = elements[index];
        // The slot is nulled so the array no longer holds the removed object.
        elements[index] = null;
        count--;
        return element;
    }

    public final void clear() {
        // Nulls every slot; the array keeps its grown size.
        Arrays.fill(elements, null);
        head = 0;
        count = 0;
    }

    /** From the first element added to the last. */
    @Override
    public final Iterator iterator() {
        return new Iterator() {
            // Reads the live fields on each call, so changes made during iteration change what it
            // yields; nothing detects them.
            int next;

            @Override
            public boolean hasNext() {
                return next < count;
            }

            @Override
            public Object next() {
                if (next >= count) throw new NoSuchElementException();
                return elements[wrapIndex(head + next++)];
            }
        };
    }
}
