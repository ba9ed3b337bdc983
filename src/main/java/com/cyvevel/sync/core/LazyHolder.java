/*
 * Caches one computed value behind double-checked locking.
 */
package com.cyvevel.sync.core;

/** Computes its value once, on the first get, with the callback it was given; thread-safe. */
public final class LazyHolder {
    /**
     * A private sentinel marks "not computed", so a null result is cached like any other value.
     */
    private static final Object UNSET = new Object();
    private ActionCallback initializer;
    private volatile Object value = UNSET;

    public LazyHolder(ActionCallback initializer) {
        this.initializer = initializer;
    }

    public final Object get() {
        Object current = value;
        if (current != UNSET) return current;
        synchronized (this) {
            if (value == UNSET) {
                value = initializer.invoke();
                // Dropping the initializer lets it be collected. If invoke throws, value stays
                // UNSET and the next get tries again.
                initializer = null;
            }
            return value;
        }
    }
}
