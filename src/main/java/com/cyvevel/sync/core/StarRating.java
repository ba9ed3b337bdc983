package com.cyvevel.sync.core;

import java.util.Arrays;

/** A rating expressed as the number of stars assigned, out of a possible total. */
public final class StarRating extends Options {
  public static final String FIELD_MAX_STARS;
  public static final String FIELD_STAR_RATING;
  public static final Unsupported CREATOR;

  public final int maxStars;
  /** The rating in "stars", in the range [0, {@link #maxStars}], or -1 when unrated. */
  public final float starRating;

  static {
    int sdkInt = Platform.SDK_INT;
    // The field keys are the strings "1" and "2".
    FIELD_MAX_STARS = Integer.toString(1, 36);
    FIELD_STAR_RATING = Integer.toString(2, 36);
    CREATOR = new Unsupported(4);
  }

  /**
   * Creates an unrated rating.
   *
   * @param maxStars The maximum number of stars that can be set. Must be greater than 0.
   */
  public StarRating(int maxStars) {
    Assertions.checkArgument("maxStars must be a positive integer", maxStars > 0);
    this.maxStars = maxStars;
    // -1 marks unrated. The rated constructor never stores a negative value, so the marker cannot
    // collide with a real rating.
    this.starRating = -1f;
  }

  /**
   * Creates a rating that has <code>starRating</code> stars filled.
   *
   * @param starRating The rating in "stars". Must be in the range [0, maxStars].
   * @param maxStars The maximum number of stars that can be set. Must be greater than 0.
   */
  public StarRating(float starRating, int maxStars) {
    Assertions.checkArgument("maxStars must be a positive integer", maxStars > 0);
    // NaN fails both comparisons and is rejected. Fractional ratings such as 2.5 of 5 are allowed.
    Assertions.checkArgument("starRating is out of range [0, maxStars]", starRating >= 0 && starRating <= maxStars);
    this.maxStars = maxStars;
    this.starRating = starRating;
  }

  @Override public final boolean equals(Object o) {
    if (!(o instanceof StarRating)) {
      return false;
    }
    StarRating other = (StarRating) o;
    // Ratings are compared with float ==, so they must match exactly.
    return maxStars == other.maxStars && starRating == other.starRating;
  }

  @Override public final int hashCode() {
    return Arrays.hashCode(new Object[] {maxStars, starRating});
  }
}
