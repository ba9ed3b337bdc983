/*
 * A size-zero set singleton; AbstractSet builds contains on the empty iterator, so it is always
 * false, and add throws UnsupportedOperationException.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/** The shared read-only set without elements. */
public final class EmptySets extends AbstractSet implements Serializable {
    public static final EmptySets INSTANCE = new EmptySets();

    private EmptySets() {}

    @Override
    public final int size() {
        return 0;
    }

    @Override
    public final Iterator iterator() {
        return Collections.emptyIterator();
    }
}
