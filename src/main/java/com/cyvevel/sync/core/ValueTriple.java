/*
 * A serializable triple whose equals, hashCode and toString each cover all three parts in order.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

/** An immutable group of three values; equal when all three parts are equal. */
public final class ValueTriple<A, B, C> implements Serializable {
    public final A first;
    public final B second;
    public final C third;

    public ValueTriple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof cannot see type arguments, so any two triples compare by their parts alone.
        if (!(other instanceof ValueTriple)) {
            return false;
        }
        ValueTriple triple = (ValueTriple) other;
        return Checks.areEqual(this.first, triple.first) && Checks.areEqual(this.second, triple.second)
                && Checks.areEqual(this.third, triple.third);
    }

    @Override
    public final int hashCode() {
        int hashCode = this.first == null ? 0 : this.first.hashCode();
        hashCode = hashCode * 31 + (this.second == null ? 0 : this.second.hashCode());
        // Null parts count as 0; parts hashing 1, 2 and 3 give (1*31+2)*31+3 = 1026.
        return hashCode * 31 + (this.third == null ? 0 : this.third.hashCode());
    }

    @Override
    public final String toString() {
        // Prints "(a, b, c)", with null parts as null.
        return "(" + this.first + ", " + this.second + ", " + this.third + ')';
    }
}
