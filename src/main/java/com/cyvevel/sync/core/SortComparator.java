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
    public final int compare(Object object, Object object2) {
        int result = this.first.compare(object, object2);
        if (result != 0) {
            return result;
        }
        SortEntry entry = (SortEntry) object;
        SortEntry entry2 = (SortEntry) object2;
        switch (this.mode.ordinal()) {
            case 1:
                result = Long.compare(entry2.modified, entry.modified);
                break;
            case 2:
                result = Long.compare(entry2.size, entry.size);
                break;
            default:
                break;
        }
        return result != 0 ? result : entry.lowerName.compareTo(entry2.lowerName);
    }
}
