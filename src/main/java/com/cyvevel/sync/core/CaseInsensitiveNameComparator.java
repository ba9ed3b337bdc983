package com.cyvevel.sync.core;

import java.util.Comparator;
import java.util.Locale;

/**
 * Compares {@link AndroidDataEntry}s with the given {@link FileComparator} and
 * breaks ties by comparing their names ignoring case.
 */
public final class CaseInsensitiveNameComparator implements Comparator {
    public final FileComparator comparator;

    /**
     * Constructs an instance with the given file comparator.
     *
     * @param comparator the file comparator to decorate
     */
    public CaseInsensitiveNameComparator(final FileComparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public int compare(final Object first, final Object second) {
        // Names are only compared when the wrapped comparator reports a tie.
        final int result = comparator.compare(first, second);
        if (result != 0) {
            return result;
        }
        // Locale.ROOT keeps the order the same on every device locale; names differing only in
        // case still compare as 0.
        return ((AndroidDataEntry) first).name.toLowerCase(Locale.ROOT)
                .compareTo(((AndroidDataEntry) second).name.toLowerCase(Locale.ROOT));
    }
}
