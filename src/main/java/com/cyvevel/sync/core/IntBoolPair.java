/*
 * Immutable pair of an int and a boolean, compared by value.
 */
package com.cyvevel.sync.core;

public final class IntBoolPair {
    public final int first;
    public final boolean second;

    @Override public final boolean equals(Object other) {
        return this == other || (other != null && this.getClass() == other.getClass()
                && this.first == ((IntBoolPair) other).first
                && this.second == ((IntBoolPair) other).second);
    }

    @Override public final int hashCode() {
        // Matches equals on both fields, so (3, true) hashes to 94 and (3, false) to 93.
        return this.first * 31 + (this.second ? 1 : 0);
    }

    public IntBoolPair(int first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
