/*
 * Only one instance can exist, since the constructor is private, so INSTANCE can be compared by
 * identity.
 */
package com.cyvevel.sync.core;

/** The value of a callback that has nothing to answer. */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {}

    @Override
    public String toString() {
        return "Unit";
    }
}
