/*
 * Wraps a Throwable as a serializable value whose equality, hash code and string form all delegate
 * to the cause.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }

    /**
     * Two failures are equal when their causes are equal. A null cause makes this method and
     * hashCode throw NullPointerException.
     */
    public final boolean equals(Object other) {
        return other instanceof Failure && this.cause.equals(((Failure) other).cause);
    }

    public final int hashCode() {
        return this.cause.hashCode();
    }

    public final String toString() {
        return "Failure(" + this.cause + ')';
    }
}
