/*
 * Stops only when next equals last, so it relies on last being reachable from first in whole
 * steps, as IntSequenceBase ensures.
 */
package com.cyvevel.sync.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Counts from first to last in steps of step; hasMore is false once last has been given. */
public final class IntSpanIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasMore;
    public int next;

    public IntSpanIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.hasMore = first <= last;
        // An empty range parks next at last with hasMore false, so the first nextInt throws.
        this.next = this.hasMore ? first : last;
    }

    /**
     * For first 1, last 9 and step 4 it returns 1, 5 and 9, then throws NoSuchElementException.
     */
    public final int nextInt() {
        int value = this.next;
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next += this.step;
        }
        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Integer next() {
        return nextInt();
    }
}
