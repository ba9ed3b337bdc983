/*
 * A single mutable int that can be shared by reference.
 */
package com.cyvevel.sync.core;

/** Mutable int box: the floating button's window position when a touch went down. */
public final class PointerPosition {
    public int value;
}
