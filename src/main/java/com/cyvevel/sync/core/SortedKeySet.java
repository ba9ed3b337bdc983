/*
 * Presents the keys of a SortedMap as a SortedSet tied to a MultiMap owner, answering every
 * ordering query from that map.
 */
package com.cyvevel.sync.core;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.SortedSet;

public class SortedKeySet extends MapBackedSet implements SortedSet {
    public final MultiMap owner;

    public SortedKeySet(MultiMap owner, SortedMap map) {
        super(owner, map);
        this.owner = owner;
    }

    /**
     * Casts the inherited map back to the SortedMap the constructor received.
     */
    public SortedMap getMap() {
        return (SortedMap) this.map;
    }

    @Override
    public final Comparator comparator() {
        return this.getMap().comparator();
    }

    @Override
    public final Object first() {
        // On an empty map firstKey, like lastKey below, throws NoSuchElementException.
        return this.getMap().firstKey();
    }

    @Override
    public SortedSet headSet(Object before) {
        // Range views wrap the map's own live view with the same owner, so they are not copies.
        SortedMap headMap = this.getMap().headMap(before);
        return new SortedKeySet(owner, headMap);
    }

    @Override
    public final Object last() {
        return this.getMap().lastKey();
    }

    @Override
    public SortedSet subSet(Object start, Object end) {
        SortedMap subMap = this.getMap().subMap(start, end);
        return new SortedKeySet(owner, subMap);
    }

    @Override
    public SortedSet tailSet(Object from) {
        SortedMap tailMap = this.getMap().tailMap(from);
        return new SortedKeySet(owner, tailMap);
    }
}
