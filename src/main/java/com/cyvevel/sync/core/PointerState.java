/*
 * A single mutable float that can be shared by reference.
 */
package com.cyvevel.sync.core;

/** Mutable float box: where a touch on the floating button went down (raw screen pixels). */
public final class PointerState {
    public float value;
}
