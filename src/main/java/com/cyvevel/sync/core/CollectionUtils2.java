package com.cyvevel.sync.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class CollectionUtils2 extends CollectionBase {
    /**
     * Appends every element in iteration order; both arguments must be non-null. A Collection is
     * added in one addAll call.
     */
    public static void addAllTo(ArrayList arrayList, Iterable iterable) {
        arrayList.getClass();
        iterable.getClass();
        if (iterable instanceof Collection) {
            arrayList.addAll((Collection) iterable);
            return;
        }
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            arrayList.add((Object) iterator.next());
        }
    }
}
