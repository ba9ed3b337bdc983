/*
 * An immutable two-value holder with value equality, a hash combined from both parts, and a
 * "(first, second)" text form.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

/** An immutable pair of two values; equal when both parts are equal. */
public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        // Compares part by part through Checks.areEqual, so both parts must match.
        return Checks.areEqual(this.first, pair.first) && Checks.areEqual(this.second, pair.second);
    }

    @Override
    public final int hashCode() {
        A first = this.first;
        int hashCode = first == null ? 0 : first.hashCode();
        B second = this.second;
        // Example: part hashes 2 and 5 give 2 * 31 + 5 = 67; a null part counts as 0, so (null,
        // null) hashes to 0.
        return hashCode * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public final String toString() {
        // Null parts print as "null", e.g. "(a, null)".
        return "(" + this.first + ", " + this.second + ')';
    }
}
