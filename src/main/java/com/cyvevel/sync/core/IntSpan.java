/*
 * Adds nothing to IntSequenceBase; construction applies the same step check and rounding of last.
 */
package com.cyvevel.sync.core;

/** A range of ints, such as the page numbers around the current page. */
public final class IntSpan extends IntSequenceBase {
    public IntSpan(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
