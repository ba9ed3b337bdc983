/*
 * Abstract set base class whose removeAll picks between two strategies by the argument's type and
 * relative size. Both bulk operations reject a null argument before changing anything.
 */
package com.cyvevel.sync.core;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * This abstract class is the parent class for a set which can remove elements.
 */
public abstract class AbstractRemovableSet extends AbstractSet {
    /**
     * When the argument is a Set larger than this one, this set is walked and matches are removed
     * through its iterator, so the work scales with this set's size. Otherwise each argument
     * element is passed to remove.
     */
    @Override public boolean removeAll(Collection collection) {
        // Forces a NullPointerException on a null argument before any element is touched.
        collection.getClass();
        boolean changed = false;
        if ((collection instanceof Set) && collection.size() > size()) {
            for (Iterator iterator = iterator(); iterator.hasNext(); ) {
                if (collection.contains(iterator.next())) {
                    iterator.remove();
                    changed = true;
                }
            }
            return changed;
        }

        // A repeated element in a non-set argument is harmless: its second remove returns false
        // and leaves changed as it was.
        for (Object item : collection) {
            changed |= remove(item);
        }

        return changed;
    }

    @Override public boolean retainAll(Collection collection) {
        // Gives retainAll the same up-front null check before delegating to the inherited version.
        collection.getClass();
        return super.retainAll(collection);
    }
}
