/*
 * Holds an immutable two-flag setting: whether a value was given at all, and whether it is on. The
 * no-argument constructor gives unspecified and off, and the boolean constructor always marks it
 * specified. Equality and hashing use both flags.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;

public final class ToggleState extends Options {
    public static final String FIELD_SPECIFIED;
    public static final String FIELD_ENABLED;
    public static final Creator CREATOR;
    public final boolean specified;
    public final boolean enabled;

    public ToggleState() {
        this.specified = false;
        this.enabled = false;
    }

    static {
        // Touched only to force TrackConstants to initialize first
        int version = TrackConstants.VERSION;
        // Integer.toString(1, 36) gives the key "1", and the next line gives "2".
        FIELD_SPECIFIED = Integer.toString(1, 36);
        FIELD_ENABLED = Integer.toString(2, 36);
        CREATOR = new Creator(11);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof ToggleState) {
            ToggleState state = (ToggleState) other;
            return this.enabled == state.enabled && this.specified == state.specified;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two flags that equals compares, so equal states always hash alike.
        Object[] fields = {this.specified, this.enabled};
        return Arrays.hashCode(fields);
    }

    public ToggleState(boolean enabled) {
        this.specified = true;
        this.enabled = enabled;
    }
}
