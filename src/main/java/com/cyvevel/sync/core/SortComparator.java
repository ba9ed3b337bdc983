/*
 * Combines a primary comparator with a SortMode into one ordering. Both arguments must be
 * SortEntry whenever the primary comparator reports a tie, because of the casts below.
 */
package com.cyvevel.sync.core;

import java.util.Comparator;

/**
 * Orders SortEntry values: the first comparator decides first (folders before files), then the
 * mode: NAME by lower-cased name, DATE newest first, SIZE largest first. Equal dates and sizes
 * fall back to the name.
 */
public final class SortComparator implements Comparator {
    public final Comparator first;
    public final SortMode mode;

    public SortComparator(Comparator first, SortMode mode) {
        this.first = first;
        this.mode = mode;
    }

    @Override
    public final int compare(Object left, Object right) {
        int result = this.first.compare(left, right);
        if (result != 0) {
            return result;
        }
        SortEntry leftEntry = (SortEntry) left;
        SortEntry rightEntry = (SortEntry) right;
        switch (this.mode) {
            case DATE:
                // The arguments are swapped to get descending order: modified 200 against 100
                // gives -1, so the newer entry sorts first.
                result = Long.compare(rightEntry.modified, leftEntry.modified);
                break;
            case SIZE:
                result = Long.compare(rightEntry.size, leftEntry.size);
                break;
            // NAME adds no step here; result stays 0, so the name comparison below decides.
            default:
                break;
        }
        // Example: two files of size 50 named "b" and "a" tie on size, compare by name, and "a"
        // comes first.
        return result != 0 ? result : leftEntry.lowerName.compareTo(rightEntry.lowerName);
    }
}
