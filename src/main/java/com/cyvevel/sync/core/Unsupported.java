/*
 * Static helpers throw IllegalArgumentException or IllegalStateException with messages built by
 * joining a prefix and detail values. A bundle decoder uses kind to pick what it rebuilds from a
 * Bundle: a star or binary rating, a timeline period, a timeline window, a track group, a set of
 * track groups, or a track group's support status. Absent keys mostly fall back to defaults. Input
 * fails when a rating-type check is not met or the nested bundle a status requires is missing.
 */
package com.cyvevel.sync.core;

import android.os.Bundle;

import java.util.ArrayList;

public final class Unsupported
implements BundleDecoder {
    /**
     * Chooses the branch of fromBundle: kinds 4, 6, 8, 9, 10 and 11 each decode one type, and
     * every other value decodes a track group status.
     */
    public final int kind;

    public Unsupported(int kind) {
        this.kind = kind;
    }

    public static void throwIllegalArgument() {
        throw new IllegalArgumentException();
    }

    /**
     * The message is prefix, then value, then detail, with no separators; prefix "size=", value 3
     * and detail " bytes" give "size=3 bytes".
     */
    public static void throwIllegalArgumentDetail(int value, Object detail, String prefix) {
        throw new IllegalArgumentException(prefix + value + detail);
    }

    public static void throwIllegalStateDetail(int value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void throwIllegalStateDetailPair(Object first, Object second, String prefix) {
        throw new IllegalStateException(prefix + first + second);
    }

    public static void throwIllegalArgumentDetailed(Object detail, String prefix) {
        throw new IllegalArgumentException(prefix + detail);
    }

    public static void throwIllegalState() {
        throw new IllegalStateException();
    }

    /**
     * The holder must be a ResourceHandle, and the release goes to its owner rather than to the
     * handle.
     */
    public void release(Object holder) {
        ((ResourceHandle)holder).owner.release();
    }

    @Override
    public MarkerInterface fromBundle(Bundle bundle) {
        switch (this.kind) {
            case 4: {
                // The bundle must declare rating type 2, and a missing type reads as -1 and fails
                // the check; max stars defaults to 5.
                Assertions.checkArgument(bundle.getInt(RatingKeys.FIELD_RATING_TYPE, -1) == 2);
                int maxStars = bundle.getInt(StarRating.FIELD_MAX_STARS, 5);
                float starRating = bundle.getFloat(StarRating.FIELD_STAR_RATING, -1.0f);
                // A stored rating of -1, or no stored rating at all, yields an unrated StarRating
                // that carries only the star count.
                if (starRating == -1.0f) {
                    return new StarRating(maxStars);
                }
                return new StarRating(starRating, maxStars);
            }
            case 6: {
                Assertions.checkArgument(bundle.getInt(RatingKeys.FIELD_RATING_TYPE, -1) == 3);
                // The positive flag is read only when the rated flag is set; otherwise an unrated
                // BinaryRating is returned.
                if (bundle.getBoolean(BinaryRating.KEY_RATED, false)) {
                    return new BinaryRating(bundle.getBoolean(BinaryRating.KEY_POSITIVE, false));
                }
                return new BinaryRating();
            }
            case 8: {
                int windowIndex = bundle.getInt(PeriodInfo.KEY_WINDOW_INDEX, 0);
                long durationUs = bundle.getLong(PeriodInfo.KEY_DURATION_US, -9223372036854775807L);
                long positionInWindowUs = bundle.getLong(PeriodInfo.KEY_POSITION_IN_WINDOW_US, 0L);
                boolean isPlaceholder = bundle.getBoolean(PeriodInfo.KEY_IS_PLACEHOLDER, false);
                Bundle adStateBundle = bundle.getBundle(PeriodInfo.KEY_AD_STATE);
                // Without a nested ad-state bundle the period gets AdState.NONE, and its first two
                // fields are set to null.
                AdState adState = adStateBundle != null ? (AdState)AdState.CREATOR.fromBundle(adStateBundle) : AdState.NONE;
                PeriodInfo period = new PeriodInfo();
                period.set(null, null, windowIndex, durationUs, positionInWindowUs, adState, isPlaceholder);
                return period;
            }
            case 9: {
                Bundle mediaItemBundle = bundle.getBundle(Window2.KEY_MEDIA_ITEM);
                // A missing media item becomes MediaFormat2.EMPTY, and a missing live
                // configuration stays null.
                MediaFormat2 mediaItem = mediaItemBundle != null ? (MediaFormat2)MediaFormat2.CREATOR.fromBundle(mediaItemBundle) : MediaFormat2.EMPTY;
                long presentationStartTimeMs = bundle.getLong(Window2.KEY_PRESENTATION_START_TIME_MS, -9223372036854775807L);
                long windowStartTimeMs = bundle.getLong(Window2.KEY_WINDOW_START_TIME_MS, -9223372036854775807L);
                long elapsedRealtimeEpochOffsetMs = bundle.getLong(Window2.KEY_ELAPSED_REALTIME_EPOCH_OFFSET_MS, -9223372036854775807L);
                boolean isSeekable = bundle.getBoolean(Window2.KEY_IS_SEEKABLE, false);
                boolean isDynamic = bundle.getBoolean(Window2.KEY_IS_DYNAMIC, false);
                Bundle liveConfigurationBundle = bundle.getBundle(Window2.KEY_LIVE_CONFIGURATION);
                ClippingConfiguration clippingConfiguration = liveConfigurationBundle != null ? (ClippingConfiguration)ClippingConfiguration.CREATOR.fromBundle(liveConfigurationBundle) : null;
                boolean isPlaceholder = bundle.getBoolean(Window2.KEY_IS_PLACEHOLDER, false);
                long defaultPositionUs = bundle.getLong(Window2.KEY_DEFAULT_POSITION_US, 0L);
                long durationUs = bundle.getLong(Window2.KEY_DURATION_US, -9223372036854775807L);
                int firstPeriodIndex = bundle.getInt(Window2.KEY_FIRST_PERIOD_INDEX, 0);
                int lastPeriodIndex = bundle.getInt(Window2.KEY_LAST_PERIOD_INDEX, 0);
                long positionInFirstPeriodUs = bundle.getLong(Window2.KEY_POSITION_IN_FIRST_PERIOD_US, 0L);
                Window2 window = new Window2();
                window.set(Window2.SINGLE_WINDOW_UID, mediaItem, presentationStartTimeMs, windowStartTimeMs, elapsedRealtimeEpochOffsetMs, isSeekable, isDynamic, clippingConfiguration, defaultPositionUs, durationUs, firstPeriodIndex, lastPeriodIndex, positionInFirstPeriodUs);
                // set() is not passed the placeholder flag, so it is assigned afterwards; the uid
                // is always SINGLE_WINDOW_UID.
                window.isPlaceholder = isPlaceholder;
                return window;
            }
            case 10: {
                ArrayList formatBundles = bundle.getParcelableArrayList(TrackGroupInfo.KEY_FORMATS);
                ImmutableItems formats;
                // A missing format list gives a group with no formats, and a missing id defaults
                // to the empty string.
                if (formatBundles == null) {
                    formats = ArrayBackedList.EMPTY;
                } else {
                    formats = StorageUtils.fromBundleList(Format.CREATOR, formatBundles);
                }
                String id = bundle.getString(TrackGroupInfo.KEY_ID, "");
                return new TrackGroupInfo(id, (Format[])formats.toArray(new Format[0]));
            }
            case 11: {
                ArrayList groupBundles = bundle.getParcelableArrayList(TrackGroupSet.KEY_TRACK_GROUPS);
                // Without a group list, the no-argument TrackGroupSet constructor is used.
                if (groupBundles == null) {
                    return new TrackGroupSet();
                }
                return new TrackGroupSet((TrackGroupInfo[])StorageUtils.fromBundleList(TrackGroupInfo.CREATOR, groupBundles).toArray(new TrackGroupInfo[0]));
            }
            default: {
                Unsupported groupCreator = TrackGroupInfo.CREATOR;
                Bundle groupBundle = bundle.getBundle(TrackGroupStatus.KEY_TRACK_GROUP);
                // Throws NullPointerException when the nested track group is missing, since a
                // status cannot be built without its group.
                groupBundle.getClass();
                TrackGroupInfo group = (TrackGroupInfo)groupCreator.fromBundle(groupBundle);
                int[] supportArray = bundle.getIntArray(TrackGroupStatus.KEY_TRACK_SUPPORT);
                int length = group.length;
                int[] defaultSupport = new int[length];
                // Missing support and selection arrays default to zeros and false, sized to the
                // group; a three-format group gets {0, 0, 0} and {false, false, false}.
                int[] trackSupport = supportArray == null ? defaultSupport : supportArray;
                boolean[] selectedArray = bundle.getBooleanArray(TrackGroupStatus.KEY_TRACK_SELECTED);
                boolean[] defaultSelected = new boolean[length];
                boolean[] trackSelected = selectedArray == null ? defaultSelected : selectedArray;
                boolean adaptiveSupported = bundle.getBoolean(TrackGroupStatus.KEY_ADAPTIVE_SUPPORTED, false);
                return new TrackGroupStatus(group, adaptiveSupported, trackSupport, trackSelected);
            }
        }
    }
}
