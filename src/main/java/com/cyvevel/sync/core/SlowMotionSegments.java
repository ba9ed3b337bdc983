/*
 * Parcelable holder for a list of slow-motion segments. The constructor walks adjacent pairs and
 * rejects, through Assertions.checkArgument, any segment that starts before the previous one ends.
 * Equality, hash and string form all come from the list. Writing to a Parcel stores the list in
 * order.
 */
package com.cyvevel.sync.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 慢动作片段。
 */
public final class SlowMotionSegments implements Parcelable2 {
    public static final Parcelable.Creator<SlowMotionSegments> CREATOR = new ParcelCreator(2);

    /**
     * 不重叠且按升序排序的 SlowMotionSegment 列表。
     */
    public final ArrayList segments;

    public SlowMotionSegments(ArrayList segments) {
        this.segments = segments;
        boolean empty = segments.isEmpty();
        boolean overlapping = false;
        if (!empty) {
            // Touching segments are allowed: [0,100] then [100,200] passes, because 100 is not
            // less than 100, while [0,100] then [50,150] is rejected.
            long previousEnd = ((SlowMotionSegment) segments.get(0)).endTimeMs;
            int index = 1;
            while (true) {
                if (index >= segments.size()) {
                    break;
                }
                if (((SlowMotionSegment) segments.get(index)).startTimeMs < previousEnd) {
                    overlapping = true;
                    break;
                } else {
                    previousEnd = ((SlowMotionSegment) segments.get(index)).endTimeMs;
                    index++;
                }
            }
        }
        // An empty list skips the loop and always passes.
        Assertions.checkArgument(!overlapping);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires exactly this class, so subclasses or other types are never equal.
        if (obj == null || SlowMotionSegments.class != obj.getClass()) {
            return false;
        }
        SlowMotionSegments other = (SlowMotionSegments) obj;
        if (segments.equals(other.segments)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return segments.hashCode();
    }

    @Override
    public final String toString() {
        return "SlowMotion: segments=" + segments;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(segments);
    }
}
