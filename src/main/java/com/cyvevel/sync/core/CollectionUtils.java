/*
 * Static helpers over raw Iterables that copy, slice, sort, join or read from them. Each one that
 * returns a List or Set builds a new ArrayList or LinkedHashSet, so callers may change the result
 * without touching the source. Where the input is a Collection, copies and additions go through
 * one bulk constructor or addAll call instead of element by element.
 */
package com.cyvevel.sync.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Copies, slices, sorts and joins of iterables; the results are new lists and sets. */
public final class CollectionUtils {
    private CollectionUtils() {}

    /** The size of a collection, or 10 for any other iterable, as a capacity for a copy. */
    public static int collectionSizeOrDefault(Iterable iterable) {
        // A Set of 3 gives 3; an Iterable that is not a Collection, whose size is unknown without
        // walking it, gives 10.
        if (iterable instanceof java.util.Collection) {
            return ((java.util.Collection) iterable).size();
        }
        return 10;
    }

    /**
     * Appends every element in iteration order; both arguments must be non-null. A Collection is
     * added in one addAll call.
     */
    public static void addAllTo(ArrayList arrayList, Iterable iterable) {
        // getClass on a null argument throws NullPointerException before anything is appended.
        arrayList.getClass();
        iterable.getClass();
        if (iterable instanceof Collection) {
            arrayList.addAll((Collection) iterable);
            return;
        }
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
    }

    public static List toList(Iterable iterable) {
        if (iterable instanceof Collection) {
            return new ArrayList((Collection) iterable);
        }
        ArrayList list = new ArrayList();
        for (Object element : iterable) {
            list.add(element);
        }
        return list;
    }

    public static Set toSet(Iterable iterable) {
        // The result is the same mutable LinkedHashSet, so callers may still add to it.
        return toMutableSet(iterable);
    }

    public static Set toMutableSet(Iterable iterable) {
        if (iterable instanceof Collection) {
            // LinkedHashSet keeps the first occurrence of each duplicate in encounter order: [b,
            // a, b] becomes [b, a].
            return new LinkedHashSet((Collection) iterable);
        }
        LinkedHashSet set = new LinkedHashSet();
        for (Object element : iterable) {
            set.add(element);
        }
        return set;
    }

    /** Natural order; the sort is stable. */
    public static List sorted(Iterable iterable) {
        Object[] array = toList(iterable).toArray();
        // Elements must be mutually Comparable; a mix such as String and Integer throws
        // ClassCastException.
        Arrays.sort(array);
        return new ArrayList(Arrays.asList(array));
    }

    public static List sortedWith(Iterable iterable, java.util.Comparator comparator) {
        Object[] array = toList(iterable).toArray();
        Arrays.sort(array, comparator);
        return new ArrayList(Arrays.asList(array));
    }

    /** The first count elements, or all when there are fewer. */
    public static List take(Iterable iterable, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        ArrayList list = new ArrayList();
        Iterator iterator = iterable.iterator();
        // Stops as soon as count elements are held, so take(iterable, 2) on [a, b, c] never reads
        // c, and a count of 0 reads nothing.
        while (list.size() < count && iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    /** All but the first count elements. */
    public static List drop(Iterable iterable, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        ArrayList list = new ArrayList();
        int index = 0;
        for (Object element : iterable) {
            // The whole iterable is walked even when count exceeds its size: drop of 5 on [a, b,
            // c] visits all three and returns an empty list.
            if (index++ >= count) {
                list.add(element);
            }
        }
        return list;
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        if (elements instanceof Collection) {
            return collection.addAll((Collection) elements);
        }
        boolean changed = false;
        for (Object element : elements) {
            // Answers true when at least one add changed the collection; adding [x, x] to an empty
            // set still answers true.
            changed |= collection.add(element);
        }
        return changed;
    }

    public static List sorted(Iterable iterable, java.util.Comparator comparator) {
        return sortedWith(iterable, comparator);
    }

    public static Object first(List list) {
        if (list.isEmpty()) {
            throw new java.util.NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static Object getOrNull(List list, int index) {
        // Out-of-range indexes, negative ones included, give null rather than throwing; so does a
        // stored null element.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static List listOfNotNull(Object[] elements) {
        ArrayList list = new ArrayList();
        for (Object element : elements) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }

    public static StringBuilder joinTo(Iterable iterable, StringBuilder builder, CharSequence separator) {
        int count = 0;
        for (Object element : iterable) {
            // The separator goes before every element after the first, so [a, b, c] with "-"
            // appends a-b-c.
            if (++count > 1) {
                builder.append(separator);
            }
            appendElement(builder, element, null);
        }
        return builder;
    }

    public static String join(Iterable iterable, CharSequence separator, ValueFunction transform, int mask) {
        return joinToString(iterable, separator, transform, mask);
    }

    /**
     * Joins the elements, each through transform when there is one. A set bit of mask takes the
     * default for that argument: 1 the separator (", "), 32 the transform (none).
     */
    public static String joinToString(Iterable iterable, CharSequence separator, ValueFunction transform, int mask) {
        // Example: mask 33 sets both bits, so the call joins [1, 2] as "1, 2" whatever separator
        // and transform were passed.
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) {
                builder.append(separator);
            }
            appendElement(builder, element, transform);
        }
        return builder.toString();
    }

    static void appendElement(StringBuilder builder, Object element, ValueFunction transform) {
        if (transform != null) {
            // The transform must return a CharSequence, or the cast throws ClassCastException.
            builder.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            // A null element goes through StringBuilder.append(CharSequence), which appends the
            // text null.
            builder.append((CharSequence) element);
        } else if (element instanceof Character) {
            builder.append(((Character) element).charValue());
        } else {
            builder.append(element.toString());
        }
    }
}
