/*
 * Holds a percentage checked to lie between 0 and 100 inclusive, with equality and hash based only
 * on that value.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;

public final class PercentRating extends Options {
    public final float percent;
    public static final String FIELD_KEY;
    public static final Creator CREATOR;

    public PercentRating(float percent) {
        Assertions.checkArgument("percent must be in the range of [0, 100]", percent >= 0.0f && percent <= 100.0f);
        this.percent = percent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PercentRating) {
            PercentRating percentRating = (PercentRating) obj;
            return this.percent == percentRating.percent;
        } else {
            return false;
        }
    }

    static {
        FIELD_KEY = Integer.toString(1, 36);
        CREATOR = new Creator(28);
    }

    @Override
    public final int hashCode() {
        // Boxes the float, so the hash comes from Float.hashCode of the value.
        return Arrays.hashCode(new Object[]{this.percent});
    }

    public PercentRating() {
        // Stores -1, outside the checked range, without going through the range check.
        this.percent = -1.0F;
    }
}
