/*
 * Builds insertion-ordered LinkedHashMaps from Pair arrays or iterables, and merges two maps into
 * a new one. A repeated key keeps its first position but takes the later value: (a,1),(b,2),(a,3)
 * gives {a=3, b=2}.
 */
package com.cyvevel.sync.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Maps made from pairs, in the order of the pairs; a later pair replaces an earlier key. */
public final class MapUtils {
    private MapUtils() {}

    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    public static Map toMap(Pair[] pairs) {
        return mapOf(pairs);
    }

    public static Map toMap(Iterable pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Object item : pairs) {
            // Every item must be a Pair; anything else throws ClassCastException.
            Pair pair = (Pair) item;
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** The entries of first, then those of second, which win on equal keys. */
    public static LinkedHashMap merge(Map first, Map second) {
        // Copies first, so neither argument changes; a key in both keeps its position from first
        // with the value from second.
        LinkedHashMap map = new LinkedHashMap(first);
        map.putAll(second);
        return map;
    }

    public static LinkedHashMap plus(Map first, Map second) {
        return merge(first, second);
    }
}
