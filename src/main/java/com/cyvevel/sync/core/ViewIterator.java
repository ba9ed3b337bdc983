/*
 * Iterates over multimap views in one of three modes fixed by the constructor. Mode 0 walks the
 * backing map's entries for a WrappedMultimapMap and returns wrapped entries; mode 1 walks entries
 * for a MapBackedSet and returns keys. Mode 2 walks the value collection of an AbstractMultimap
 * and, on each hasNext and next, checks that the collection it started with is still the current
 * delegate. In each mode, remove lowers the owning map's totalSize by the number of values it
 * removes.
 */
package com.cyvevel.sync.core;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ViewIterator implements Iterator {
    public final int mode;
    public final Object owner;
    public final Iterator inner;
    /**
     * Mode 0 keeps the last value collection and mode 1 the last entry, where null means next has
     * not been called since the last remove; mode 2 keeps the delegate it was built on.
     */
    public Object expected;

    public void checkForComodification() {
        AbstractMultimap collection = (AbstractMultimap) this.owner;
        // The owner refreshes first; if its delegate is then a different collection, this iterator
        // is stale and ConcurrentModificationException is thrown.
        collection.refreshIfNeeded();
        if (collection.delegate != this.expected) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean hasNext() {
        switch (this.mode) {
            case 0: {
                return this.inner.hasNext();
            }
            case 1: {
                return this.inner.hasNext();
            }
            default: {
                this.checkForComodification();
                return this.inner.hasNext();
            }
        }
    }

    @Override
    public final Object next() {
        switch (mode) {
            case 0: {
                Map.Entry entry = (Map.Entry) inner.next();
                // Remembered so that remove knows how many values go with the removed key.
                this.expected = (Collection) entry.getValue();
                return ((WrappedMultimapMap) this.owner).wrapEntry(entry);
            }
            case 1: {
                Map.Entry entry = (Map.Entry) inner.next();
                this.expected = entry;
                return entry.getKey();
            }
            default: {
                this.checkForComodification();
                return inner.next();
            }
        }
    }

    @Override
    public final void remove() {
        switch (mode) {
            case 0: {
                if (this.expected != null) {
                    inner.remove();
                    MultiValueMap map = ((WrappedMultimapMap) owner).owner;
                    // Removing a key drops all of its values: a key holding 3 values lowers
                    // totalSize by 3, and the collection is cleared so views still holding it see
                    // it empty.
                    int size = ((Collection) this.expected).size();
                    map.totalSize -= size;
                    ((Collection) this.expected).clear();
                    this.expected = null;
                } else {
                    // Without a preceding next, the message is shown through Toaster.show and
                    // nothing is removed.
                    Toaster.show("no calls to next() since the last call to remove()");
                }
                return;
            }
            case 1: {
                Map.Entry entry = (Map.Entry) this.expected;
                if (entry != null) {
                    Collection value = (Collection) entry.getValue();
                    // The value collection is read before the entry is removed from the backing
                    // map, so its size can still be subtracted.
                    inner.remove();
                    MultiValueMap map = ((MapBackedSet) owner).owner;
                    int size = value.size();
                    map.totalSize -= size;
                    value.clear();
                    this.expected = null;
                } else {
                    Toaster.show("no calls to next() since the last call to remove()");
                }
                return;
            }
            default: {
                inner.remove();
                AbstractMultimap collection = (AbstractMultimap) owner;
                // Mode 2 removes one value, so totalSize drops by exactly 1 before removeIfEmpty
                // runs.
                collection.sizeHolder.totalSize--;
                collection.removeIfEmpty();
                return;
            }
        }
    }

    public ViewIterator(AbstractMultimap abstractMultimap) {
        this.mode = 2;
        this.owner = abstractMultimap;
        Collection delegate = abstractMultimap.delegate;
        this.expected = delegate;
        // A List delegate is walked with a listIterator; other collections use their plain
        // iterator.
        this.inner = delegate instanceof List ? ((List) delegate).listIterator() : delegate.iterator();
    }

    public ViewIterator(AbstractMultimap abstractMultimap, ListIterator listIterator) {
        this.mode = 2;
        this.owner = abstractMultimap;
        // Uses a caller-supplied list iterator, but still records the current delegate for the
        // comodification check.
        this.expected = abstractMultimap.delegate;
        this.inner = listIterator;
    }

    public ViewIterator(MapBackedSet mapBackedSet, Iterator iterator) {
        this.mode = 1;
        this.owner = mapBackedSet;
        this.inner = iterator;
    }

    public ViewIterator(WrappedMultimapMap wrappedMultimapMap) {
        this.mode = 0;
        this.owner = wrappedMultimapMap;
        this.inner = wrappedMultimapMap.backingMap.entrySet().iterator();
    }
}
