/*
 * Presents a multimap's key-to-collection map as a Map of Lists. Returned values are WrappedList
 * views tied to the owner and key, and RandomAccessWrappedList is used when the backing list
 * supports random access. The entry set and values views are created lazily and cached on this
 * instance, while the key set is cached on the owner. Removal keeps the owner's totalSize in step
 * with the collections it drops.
 */
package com.cyvevel.sync.core;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;

public class WrappedMultimapMap extends AbstractMap<Object, List<Object>> {
    public final MultiValueMap owner;
    public transient MapEntrySetView entrySetView;
    public transient CollectionView valuesView;
    public final transient Map<Object, Collection<Object>> backingMap;

    public WrappedMultimapMap(MultiValueMap owner, Map<Object, Collection<Object>> backingMap) {
        this.owner = owner;
        this.backingMap = backingMap;
    }

    @Override
    public final Set<Entry<Object, List<Object>>> entrySet() {
        MapEntrySetView entrySetView = this.entrySetView;
        if (entrySetView != null) {
            return entrySetView;
        }
        entrySetView = new MapEntrySetView(this);
        this.entrySetView = entrySetView;
        return entrySetView;
    }

    @Override
    public final List<Object> remove(Object key) {
        // The removed values are copied into a fresh list from the owner's factory, totalSize
        // drops by their count, and the backing collection is emptied so views still holding it
        // see no values; removing a key with 3 values returns a 3-element list and lowers
        // totalSize by 3.
        Collection<Object> collection = backingMap.remove(key);

        if (collection == null) {
            return null;
        }

        @SuppressWarnings("unchecked") // List instance
                var output = (List<Object>) this.owner.factory.get();
        output.addAll(collection);
        this.owner.totalSize -= collection.size();
        collection.clear();

        return output;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final List<Object> get(Object key) {
        Collection<Object> collection = null;
        // A lookup the backing map rejects, such as an incompatible key type or a null key, is
        // treated as absent and returns null.
        try {
            collection = backingMap.get(key);
        } catch (ClassCastException | NullPointerException ignored) {
        }
        if (collection == null) {
            return null;
        }
        List<Object> list = (List<Object>) collection;
        return list instanceof RandomAccess
                ? new RandomAccessWrappedList(this.owner, key, list, null)
                : new WrappedList(this.owner, key, list, null);
    }

    @Override
    public Set<Object> keySet() {
        var result = owner.keySet;
        if (result != null) {
            return result;
        }

        // The key set is built over the owner's map rather than backingMap, choosing the richest
        // view that map supports: navigable, then sorted, then plain.
        Map map = owner.map;
        owner.keySet =
                (map instanceof NavigableMap)
                        ? new NavigableKeySet(owner, (NavigableMap) map)
                        : (map instanceof SortedMap)
                        ? new SortedKeySet(owner, (SortedMap) map)
                        : new MapBackedSet(owner, map);
        return owner.keySet;
    }

    @Override
    public final Collection<List<Object>> values() {
        CollectionView result = this.valuesView;
        if (result != null) {
            return result;
        }

        var collectionView = new CollectionView(this);
        return (this.valuesView = collectionView);
    }

    @Override
    public final int size() {
        // Counts keys, not values.
        return backingMap.size();
    }

    @Override
    public final boolean equals(Object object) {
        // Equality is checked against the backing map, so this map equals a map whose values are
        // the raw collections.
        return this == object || backingMap.equals(object);
    }

    @Override
    public final int hashCode() {
        return backingMap.hashCode();
    }

    @Override
    public final String toString() {
        return backingMap.toString();
    }

    @Override
    public final void clear() {
        // When this map covers the owner's whole map, the owner clears itself; otherwise each
        // entry is removed one at a time through EntryIterator.
        if (backingMap == this.owner.map) {
            this.owner.clearAll();
        } else {
            EntryIterator entryCursor = new EntryIterator(this);
            while (entryCursor.hasNext()) {
                entryCursor.next();
                entryCursor.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final ImmutableEntry wrapEntry(Map.Entry<Object, Collection<Object>> backingEntry) {
        Object key = backingEntry.getKey();
        List<Object> value = (List<Object>) backingEntry.getValue();
        WrappedList list = value instanceof RandomAccess
                ? new RandomAccessWrappedList(this.owner, key, value, null)
                : new WrappedList(this.owner, key, value, null);
        return new ImmutableEntry(key, list);
    }

    @Override
    public final boolean containsKey(Object key) {
        try {
            return backingMap.containsKey(key);
        } catch (ClassCastException | NullPointerException ignored) {
            return false;
        }
    }
}
