/*
 * Presents a timeline with exactly one window and one period for a media item. Both counts are
 * fixed at 1, and every index lookup accepts only 0. The single period is identified by the shared
 * PLACEHOLDER_UID object. The window carries the media item, the dynamic flag, an optional
 * clipping configuration and a default position equal to the given duration.
 */
package com.cyvevel.sync.core;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class PlaceholderTimeline extends BaseTimeline {
    /**
     * Compared through Object.equals, which for a plain Object is identity, so only this exact
     * instance maps to period 0.
     */
    public static final Object PLACEHOLDER_UID = new Object();
    public final long durationUs;
    public final long defaultPositionUs;
    public final boolean isDynamic;
    public final MediaFormat2 mediaItem;
    public final ClippingConfiguration tag;

    static {
        ExtractorsFactory extractorsFactory = new ExtractorsFactory();
        MediaItemBuilder itemBuilder = new MediaItemBuilder();
        List emptyList = Collections.EMPTY_LIST;
        ImmutableList2 emptyImmutableList = ImmutableList2.EMPTY;
        EmptyMediaMetadata emptyMetadata = EmptyMediaMetadata.EMPTY;
        Uri uri = Uri.EMPTY;
        Assertions.checkState(itemBuilder.licenseUri == null || itemBuilder.scheme != null);
        if (uri != null) {
            Object mediaItemDataCreator = MediaItemData.CREATOR;
            DrmConfiguration drmConfiguration = itemBuilder.scheme != null ? new DrmConfiguration(itemBuilder) : null;
            new MediaItemData(uri, null, drmConfiguration, null, emptyList, null, emptyImmutableList, null);
        }
        Object mediaFormatCreator = MediaFormat2.CREATOR;
        new DataSourceFactoryHolder(extractorsFactory);
        Object clippingCreator = ClippingConfiguration.CREATOR;
        MediaMetadata emptyMediaMetadata = MediaMetadata.EMPTY;
    }

    /**
     * When useClipping is false, tag stays null. defaultPositionUs copies durationUs, so a
     * duration of 5_000_000 also gives the window a default position of 5_000_000.
     */
    public PlaceholderTimeline(long durationUs, boolean isDynamic, boolean useClipping, MediaFormat2 mediaItem) {
        super();
        ClippingConfiguration clippingConfiguration;
        if (useClipping) {
            clippingConfiguration = mediaItem.clippingConfiguration;
        } else {
            clippingConfiguration = null;
        }
        this.durationUs = durationUs;
        this.defaultPositionUs = durationUs;
        this.isDynamic = isDynamic;
        this.mediaItem = mediaItem;
        this.tag = clippingConfiguration;
    }

    @Override
    public final int getIndexOfPeriod(Object uid) {
        return PLACEHOLDER_UID.equals(uid) ? 0 : -1;
    }

    @Override
    public final Period getPeriod(int periodIndex, Period period, boolean setIds) {
        // checkIndex with size 1 rejects any index but 0.
        Assertions.checkIndex(periodIndex, 1);
        Object uid = null;
        // The uid is filled in only when setIds is true; otherwise the period carries a null uid.
        if (setIds) {
            uid = PLACEHOLDER_UID;
        }
        period.getClass();
        period.set(null, uid, 0, this.durationUs, 0L, AdState.NONE, false);
        return period;
    }

    @Override
    public final int getPeriodCount() {
        return 1;
    }

    @Override
    public final Object getUidOfPeriod(int periodIndex) {
        Assertions.checkIndex(periodIndex, 1);
        return PLACEHOLDER_UID;
    }

    @Override
    public final Window2 getWindow(int windowIndex, Window2 window, long projectionUs) {
        Assertions.checkIndex(windowIndex, 1);
        // Every call refills the caller's window with the same values; the three time arguments
        // after the media item are Long.MIN_VALUE + 1.
        window.set(Window2.SINGLE_WINDOW_UID, this.mediaItem, -9223372036854775807L, -9223372036854775807L, -9223372036854775807L, this.isDynamic, false, this.tag, 0L, this.defaultPositionUs, 0, 0, 0L);
        return window;
    }

    @Override
    public final int getWindowCount() {
        return 1;
    }
}
