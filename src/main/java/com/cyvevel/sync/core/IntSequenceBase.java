/*
 * Fixes first, last and step once; each iterator walks them afresh.
 */
package com.cyvevel.sync.core;

/** The ints from first towards last in steps of step (above zero), last included when reached. */
public abstract class IntSequenceBase implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntSequenceBase(int start, int endInclusive, int step) {
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        this.first = start;
        // The last element reached from start in whole steps, as far as endInclusive.
        this.last = start >= endInclusive ? endInclusive : endInclusive - (int) (((long) endInclusive - start) % step);
        this.step = step;
    }

    @Override
    public final IntSpanIterator iterator() {
        return new IntSpanIterator(this.first, this.last, this.step);
    }
}
