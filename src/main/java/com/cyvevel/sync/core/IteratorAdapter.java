/*
 * Presents either an Enumeration or an iterator over map entries as a plain Iterator. The
 * constructor sets the mode: mode 0 wraps an Enumeration and is read-only, while mode 1 yields
 * each entry's value and forwards removal to the underlying iterator.
 */
package com.cyvevel.sync.core;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public final class IteratorAdapter implements Iterator {
    public final int mode;
    public final Object source;

    public IteratorAdapter(Iterator source) {
        mode = 1;
        // A null iterator fails here with NullPointerException; the Enumeration constructor has no
        // such check.
        source.getClass();
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        switch (mode) {
            case 0:
                return ((Enumeration) source).hasMoreElements();
            default:
                return ((Iterator) source).hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (mode) {
            case 0:
                return ((Enumeration) source).nextElement();
            default:
                // Each element in this mode must be a Map.Entry, otherwise the cast throws
                // ClassCastException.
                return ((Map.Entry) ((Iterator) source).next()).getValue();
        }
    }

    @Override
    public final void remove() {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                ((Iterator) source).remove();
                return;
        }
    }

    public IteratorAdapter(Enumeration source) {
        mode = 0;
        this.source = source;
    }
}
