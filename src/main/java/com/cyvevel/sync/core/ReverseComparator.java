/*
 * Reverses an Ordering by calling the wrapped one with its two arguments swapped, and unwrap gives
 * the wrapped ordering back. equals, hashCode and toString are all derived from the wrapped
 * ordering, so two reversals of equal orderings are equal.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

public final class ReverseComparator extends Ordering implements Serializable {
    public final Ordering forward;

    public ReverseComparator(Ordering ordering) {
        super(0);
        forward = ordering;
    }

    @Override
    public final Ordering unwrap() {
        return forward;
    }

    @Override
    public final int compare(Object left, Object right) {
        return forward.compare(right, left);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ReverseComparator) {
            ReverseComparator that = (ReverseComparator) other;
            return forward.equals(that.forward);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Negating the hash keeps equal wrappers' hashes equal while usually setting them apart
        // from the wrapped ordering's own hash.
        return -forward.hashCode();
    }

    @Override
    public final String toString() {
        String forwardText = String.valueOf(forward);
        // The extra capacity of 10 is exactly the length of ".reverse()".
        return new StringBuilder(10 + forwardText.length()).append(forwardText).append(".reverse()").toString();
    }
}
