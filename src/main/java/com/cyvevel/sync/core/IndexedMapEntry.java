/*
 * A Map.Entry view onto one key of a MapWrapper, which either forwards to a delegate map or stores
 * keys and values in arrays paired by position. The entry fixes its key at construction and caches
 * an array index. Before each array read or write it checks that index again and searches by key
 * if the slot has moved. That lets the entry keep working after other entries shift the arrays.
 * When the key is gone, reads give null and a write puts the key back.
 */
package com.cyvevel.sync.core;

import java.util.Map;

public final class IndexedMapEntry extends BaseMapEntry {

    public final MapWrapper map;
    public final Object key;
    public int index;

    public IndexedMapEntry(MapWrapper map, int index) {
        super(0);
        this.map = map;
        Object sentinel = MapWrapper.SENTINEL;
        // The key is read from the arrays once, so index must be a valid position in keyArray when
        // the entry is built.
        this.key = map.keyArray()[index];
        this.index = index;
    }

    public final void refreshIndex() {
        MapWrapper map = this.map;
        Object key = this.key;

        // Fast path: the cached index is below size and still holds this key. Otherwise the key is
        // searched again, and -1 is the absent result that getValue and setValue check for.
        if (this.index != -1 && this.index < map.size() && Checks.areEqual(key, map.keyArray()[this.index]))
            return;

        Object sentinel = MapWrapper.SENTINEL;
        this.index = map.indexOf(key);
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        MapWrapper map = this.map;
        Map backingMap = map.delegateMap();
        // With a delegate map the cached index is never consulted, and the key is looked up
        // directly.
        if (backingMap != null) {
            return backingMap.get(this.key);
        }
        this.refreshIndex();
        if (this.index == -1) {
            return null;
        } else {
            return map.valueArray()[this.index];
        }
    }

    @Override
    public final Object setValue(Object newValue) {
        MapWrapper map = this.map;
        Map backingMap = map.delegateMap();
        Object key = this.key;
        if (backingMap != null) {
            return backingMap.put(key, newValue);
        } else {
            this.refreshIndex();
            // The key is no longer in the arrays, so the write inserts it again through put and
            // reports null as the previous value.
            if (this.index == -1) {
                map.put(key, newValue);
                return null;
            } else {
                Object obj = map.valueArray()[this.index];
                map.valueArray()[this.index] = newValue;
                return obj;
            }
        }
    }
}
