/*
 * Tidies a path that has been split into a root and File segments. It returns a new
 * FilePathComponents with the same root and a fresh list, and leaves the input's list unchanged.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathComponentUtils {
    private PathComponentUtils() {}

    /**
     * Drops "." segments and lets ".." cancel the segment before it. A ".." with nothing left to
     * cancel (or after another such "..") is kept, so "a/../../b" gives "../b".
     */
    public static FilePathComponents normalize(FilePathComponents components) {
        List segments = components.segments;
        ArrayList normalized = new ArrayList<>(segments.size());
        for (File segment : (List<File>) segments) {
            String name = segment.getName();
            if (name.equals(".")) {
                continue;
            }
            // For "a/./b/..", "." is skipped and ".." removes b, leaving [a]. An input of only
            // ".." gives [".."].
            if (name.equals("..") && !normalized.isEmpty()
                    && !((File) normalized.get(normalized.size() - 1)).getName().equals("..")) {
                normalized.remove(normalized.size() - 1);
            } else {
                normalized.add(segment);
            }
        }
        return new FilePathComponents(components.root, normalized);
    }
}
