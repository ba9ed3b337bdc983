/*
 * Value pairing a generation number with an action. Equality and hash use both, so two accesses
 * are equal only when their generations match and their actions are equal. action must be
 * non-null, because equals and hashCode call methods on it.
 */
package com.cyvevel.sync.core;

public final class PendingAccess {
    public final int generation;
    public final ActionCallback action;

    public PendingAccess(int generation, ActionCallback action) {
        this.generation = generation;
        this.action = action;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PendingAccess) {
            PendingAccess other = (PendingAccess) obj;
            if (this.generation == other.generation && this.action.equals(other.action)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.action.hashCode() + Integer.hashCode(this.generation) * 31;
    }

    public final String toString() {
        return "PendingAccess(generation=" + this.generation + ", action=" + this.action + ")";
    }
}
