package com.cyvevel.sync.core;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Throws with the text to show: fail and error for a state that cannot go on
 * (IllegalStateException), failArgument, illegalArgument and showError for a bad value
 * (IllegalArgumentException). Also the list, set and path helpers callers reach under this name.
 */
public final class Assertions {
    private Assertions() {}

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void showError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static List listOf(Object... elements) {
        return ListUtils.listOf(elements);
    }

    public static Set asSet(Object... elements) {
        return ListUtils.setOf(elements);
    }

    public static String androidRelativePath(File file, File root) {
        return PathUtils.androidRelativePath(file, root);
    }
}
