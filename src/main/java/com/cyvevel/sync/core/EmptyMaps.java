/*
 * A map singleton whose entry set is the empty set, so AbstractMap reports size 0, finds no key
 * and rejects put.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/** The shared read-only map without entries. */
public final class EmptyMaps extends AbstractMap implements Serializable {
    public static final EmptyMaps INSTANCE = new EmptyMaps();
    public static final EmptyMaps EMPTY = INSTANCE;

    private EmptyMaps() {}

    @Override
    public final Set entrySet() {
        return EmptySets.INSTANCE;
    }
}
