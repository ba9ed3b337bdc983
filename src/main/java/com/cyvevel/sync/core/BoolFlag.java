/*
 * Immutable boolean wrapper compared by value: two BoolFlags are equal when they hold the same
 * flag, and the hash is 0 for true and 1 for false, which matches equals.
 */
package com.cyvevel.sync.core;

public final class BoolFlag {
    public static final BoolFlag FALSE = new BoolFlag(false);
    public final boolean enabled;

    public BoolFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other != null && getClass() == other.getClass()) {
            return enabled == ((BoolFlag) other).enabled;
        }
        return false;
    }

    public int hashCode() {
        return enabled ? 0 : 1;
    }
}
