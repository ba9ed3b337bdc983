/*
 * Immutable pair of a time and a position, compared by value; ZERO is the shared point with both
 * set to 0.
 */
package com.cyvevel.sync.core;

public final class SeekPoint {
  public static final SeekPoint ZERO = new SeekPoint(/* timeUs= */ 0, /* position= */ 0);

  public final long timeUs;

  public final long position;

  public SeekPoint(long timeUs, long position) {
    this.timeUs = timeUs;
    this.position = position;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SeekPoint other = (SeekPoint) obj;
    return timeUs == other.timeUs && position == other.position;
  }

  @Override
  public final int hashCode() {
    // Only the low 32 bits of each long feed the hash. For example, timeUs 1 and position 2 give
    // 31 + 2 = 33.
    return (((int) timeUs) * 31) + (int) position;
  }

  @Override
  public final String toString() {
    return "[timeUs=" + timeUs + ", position=" + position + "]";
  }
}
