/*
 * An immutable value made of three ints and an optional label, compared and hashed by all four
 * fields so that equal keys land in the same hash bucket. The Builder constructor copies the three
 * numbers and leaves the label null.
 */
package com.cyvevel.sync.core;

import androidx.annotation.Nullable;

public final class RangeKey implements MarkerInterface {

  public final int major;
  public final int minor;
  public final int patch;
  /** Optional label; always null when built from a {@link Builder}. */
  @Nullable public final String label;

  public RangeKey(Builder builder) {
    major = builder.major;
    minor = builder.minor;
    patch = builder.patch;
    label = null;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RangeKey)) {
      return false;
    }
    RangeKey rangeKey = (RangeKey) o;
    return major == rangeKey.major
        && minor == rangeKey.minor
        && patch == rangeKey.patch
        && TrackConstants.areEqual(label, rangeKey.label);
  }

  @Override
  public int hashCode() {
    // Uses the usual 17/31 scheme: for 0, 0, 0 with a null label the result goes 527, 16337,
    // 506447, and ends at 15699857.
    int result = 17;
    result = 31 * result + major;
    result = 31 * result + minor;
    result = 31 * result + patch;
    result = 31 * result + (label == null ? 0 : label.hashCode());
    return result;
  }

  static {
    new Builder(0).build();
    Integer.toString(0, 36);
    Integer.toString(1, 36);
    Integer.toString(2, 36);
    Integer.toString(3, 36);
  }
}
