/*
 * Holds one mutable float in a public field, starting at 0.
 */
package com.cyvevel.sync.obf;

/** A float that a callback writes and another reads. */
public final class FloatState {
    public float value;
}
