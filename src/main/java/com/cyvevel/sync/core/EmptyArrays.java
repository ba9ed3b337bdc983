/*
 * Zero-length arrays have no elements to change, so one instance of each can be shared by every
 * user.
 */
package com.cyvevel.sync.core;

/** Shared arrays of length zero, for containers that have not allocated yet. */
public final class EmptyArrays {
    public static final int[] INTS = new int[0];
    public static final Object[] OBJECTS = new Object[0];

    private EmptyArrays() {}
}
