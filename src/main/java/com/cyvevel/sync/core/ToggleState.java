package com.cyvevel.sync.core;

import java.util.Arrays;

public final class ToggleState extends Options {
    public static final String FIELD_1;
    public static final String FIELD_2;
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
        // Base 36 renders 1 and 2 as the keys "1" and "2".
        FIELD_1 = Integer.toString(1, 36);
        FIELD_2 = Integer.toString(2, 36);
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
        // Hashes the same two fields that equals compares, so equal states always hash alike.
        Object[] objArr = {this.specified, this.enabled};
        return Arrays.hashCode(objArr);
    }

    /**
     * Any argument marks the state as specified, so ToggleState(false) is not equal to the no-arg
     * instance.
     */
    public ToggleState(boolean z) {
        this.specified = true;
        this.enabled = z;
    }
}
