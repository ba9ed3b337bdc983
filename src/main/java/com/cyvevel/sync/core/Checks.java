package com.cyvevel.sync.core;

/** Small checks shared across the app: null-safe equality and unset-property failures. */
public final class Checks {
    private Checks() {}

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Always throws: a property that must have been set before this point is still null. */
    public static void throwUninitializedProperty(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
