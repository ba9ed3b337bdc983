/*
 * Holds no state; INSTANCE is the very same object as Unit.INSTANCE.
 */
package com.cyvevel.sync.core;

/** Another name under which callers reach the one Unit value. */
public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {}
}
