package com.cyvevel.sync.core;

/** The lowest of the collection helpers: what a collection is before it is copied. */
public abstract class CollectionBase {
    /** The size of a collection, or 10 for any other iterable, as a capacity for a copy. */
    public static int collectionSizeOrDefault(Iterable iterable) {
        if (iterable instanceof java.util.Collection) {
            return ((java.util.Collection) iterable).size();
        }
        return 10;
    }
}
