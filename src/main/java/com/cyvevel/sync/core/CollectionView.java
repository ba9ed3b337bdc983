/*
 * Collection view over three kinds of source, chosen by kind: 0 reads the values of a MultiMap, 1
 * the values of a MapWrapper, and any other kind is handled as a WrappedMultimapMap in size, clear
 * and iterator. Every operation switches on kind and forwards to the source, so the view keeps no
 * state of its own and changes made through it reach the source. Operations that a kind does not
 * override fall back to AbstractCollection, which works through iterator().
 */
package com.cyvevel.sync.core;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class CollectionView extends AbstractCollection {
    public final int kind;

    public final Object source;

    @Override
    public final int size() {
        switch (kind) {
            case 0:
                // Uses the multimap's running total of values rather than counting each key's
                // collection.
                return ((MultiMap) source).totalSize;
            case 1:
                return ((MapWrapper) source).size();
            default:
                return ((WrappedMultimapMap) source).backingMap.size();
        }
    }

    @Override
    public final void clear() {
        switch (kind) {
            case 0:
                ((MultiMap) source).clearAll();
                return;
            case 1:
                ((MapWrapper) source).clear();
                return;
            default:
                ((WrappedMultimapMap) source).clear();
                return;
        }
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return new MultiValueIterator((MultiMap) source);
            case 1:
                final MapWrapper mapWrapper = (MapWrapper) source;
                Map map = mapWrapper.delegateOrNull();
                // When the wrapper exposes a delegate map, that map's values iterator is used
                // directly; otherwise a CollectionIterator built with 2 walks the wrapper itself.
                return map != null ? map.values().iterator() : new CollectionIterator(mapWrapper, 2);
            default:
                return new IteratorAdapter(((WrappedMultimapMap) source).entrySet().iterator());
        }
    }

    @Override
    public boolean contains(Object obj) {
        switch (kind) {
            case 0:
                final MultiMap multiMap = (MultiMap) source;
                // A value counts as present if any key's collection contains it; an empty multimap
                // gives false.
                for (Collection collection : (Iterable<Collection>) multiMap.asMap().values())
                    if (collection.contains(obj))
                        return true;
                return false;
            case 2:
                return ((WrappedMultimapMap) source).containsValue(obj);
            default:
                return super.contains(obj);
        }
    }

    @Override
    public boolean remove(Object obj) {
        switch (kind) {
            case 2:
                WrappedMultimapMap wrappedMultimapMap = (WrappedMultimapMap) source;
                try {
                    // First tries the default removal through the iterator. If that iterator
                    // refuses removal, it scans the entries and removes the key of the first entry
                    // whose value matches, so only one mapping goes even when several keys share
                    // the value.
                    return super.remove(obj);
                } catch (UnsupportedOperationException e) {
                    Iterator iterator = wrappedMultimapMap.entrySet().iterator();
                    Map.Entry entry;
                    while (iterator.hasNext())
                        if (Checks.areEqual(obj, (entry = (Map.Entry) iterator.next()).getValue())) {
                            wrappedMultimapMap.remove(entry.getKey());
                            return true;
                        }
                    return false;
                }
            default:
                return super.remove(obj);
        }
    }

    @Override
    public boolean removeAll(Collection collection) {
        switch (kind) {
            case 2:
                WrappedMultimapMap wrappedMultimapMap = (WrappedMultimapMap) source;
                try {
                    // getClass makes a null argument fail with NullPointerException before the
                    // default bulk removal runs.
                    collection.getClass();
                    return super.removeAll(collection);
                } catch (UnsupportedOperationException e) {
                    // Fallback: collects the keys whose values are in the given collection and
                    // removes them through the key set; for entries a=1, b=2, c=1 and the
                    // collection [1], keys a and c go.
                    Set set = new HashSet();
                    for (Map.Entry entry : (Set<Map.Entry>) wrappedMultimapMap.entrySet()) {
                        if (collection.contains(entry.getValue()))
                            set.add(entry.getKey());
                    }
                    return wrappedMultimapMap.keySet().removeAll(set);
                }
            default:
                return super.removeAll(collection);
        }
    }

    @Override
    public boolean retainAll(Collection collection) {
        switch (kind) {
            case 2:
                WrappedMultimapMap wrappedMultimapMap = (WrappedMultimapMap) source;
                try {
                    collection.getClass();
                    return super.retainAll(collection);
                } catch (UnsupportedOperationException e) {
                    // Keeps only the keys whose values are in the given collection, so with a=1,
                    // b=2 and [1] only a remains.
                    Set set = new HashSet();
                    for (Map.Entry entry : (Set<Map.Entry>) wrappedMultimapMap.entrySet()) {
                        if (collection.contains(entry.getValue()))
                            set.add(entry.getKey());
                    }
                    return wrappedMultimapMap.keySet().retainAll(set);
                }
            default:
                return super.retainAll(collection);
        }
    }

    @Override
    public boolean isEmpty() {
        switch (kind) {
            case 2:
                return ((WrappedMultimapMap) source).isEmpty();
            default:
                return super.isEmpty();
        }
    }

    /**
     * Kinds 0 and 1 expect a MultiMap and a MapWrapper as source; a source of another type fails
     * with ClassCastException on first use.
     */
    public CollectionView(int kind, Serializable source) {
        super();
        this.kind = kind;
        this.source = source;
    }

    public CollectionView(WrappedMultimapMap wrappedMultimapMap) {
        super();
        kind = 2;
        source = wrappedMultimapMap;
    }
}
