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
        // The caller's list is kept, not copied, so later changes to it bypass the check below.
        this.segments = segments; // 引用赋值
        boolean empty = segments.isEmpty();
        boolean z = false;
        // Each segment must start no earlier than the previous one ends; touching is allowed.
        // [0,100] then [100,200] passes, while [0,100] then [50,200] fails checkArgument. Empty or
        // single-element lists always pass.
        if (!empty) {
            long j = ((SlowMotionSegment) segments.get(0)).endTimeMs;
            int i = 1;
            while (true) {
                if (i >= segments.size()) {
                    break;
                }
                if (((SlowMotionSegment) segments.get(i)).startTimeMs < j) {
                    z = true;
                    break;
                } else {
                    j = ((SlowMotionSegment) segments.get(i)).endTimeMs;
                    i++;
                }
            }
        }
        Assertions.checkArgument(!z);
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
        if (obj == null || SlowMotionSegments.class != obj.getClass()) {
            return false;
        }
        SlowMotionSegments slowMotionSegments = (SlowMotionSegments) obj;
        // Equality and hash follow list contents and order.
        if (segments.equals((ArrayList) slowMotionSegments.segments)) {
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
    public final void writeToParcel(Parcel parcel, int i) {
        // CREATOR must read elements back in the order writeList writes them.
        parcel.writeList(segments);
    }
}
