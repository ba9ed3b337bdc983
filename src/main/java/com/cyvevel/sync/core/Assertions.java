package com.cyvevel.sync.core;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Throws with the text to show: fail for a state that cannot go on (IllegalStateException),
 * failArgument for a bad value (IllegalArgumentException). Also the list, set and path helpers
 * callers reach under this name.
 */
public final class Assertions {
    private Assertions() {}

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static List listOf(Object... elements) {
        return ListUtils.listOf(elements);
    }

    public static Set asSet(Object... elements) {
        return ListUtils.setOf(elements);
    }

    /**
     * For Android/data, Android/obb or a folder below them in root (shared storage), the path
     * relative to root, such as "Android/data/com.example"; null for any other folder. On API 30+
     * those folders open in AndroidDataActivity, which takes this path.
     */
    public static String androidRelativePath(File file, File root) {
        java.nio.file.Path base = root.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path path = file.getAbsoluteFile().toPath().normalize();
        if (!path.startsWith(base)) {
            return null;
        }
        String relative = base.relativize(path).toString().replace(File.separatorChar, '/');
        for (String top : new String[]{"Android/data", "Android/obb"}) {
            if (relative.equals(top) || relative.startsWith(top + "/")) {
                return relative;
            }
        }
        return null;
    }
}
