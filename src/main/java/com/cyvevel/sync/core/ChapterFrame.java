/*
 * Holds an ID3 frame tagged "CHAP" with a chapter id, start and end times, start and end offsets
 * and an array of nested frames, and moves it through an Android Parcel. writeToParcel and the
 * Parcel constructor must use the same field order, with the sub-frame count written before the
 * frames themselves. equals compares every field, including the nested frames.
 */
package com.cyvevel.sync.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ChapterFrame extends Id3Frame {

    public static final Parcelable.Creator<ChapterFrame> CREATOR =
            new ParcelCreator(3);

    public final String chapterId;
    public final int startTime;
    public final int endTime;
    public final long startOffset;
    public final long endOffset;
    public final Id3Frame[] subFrames;

    public ChapterFrame(
            String chapterId,
            int startTime,
            int endTime,
            long startOffset,
            long endOffset,
            Id3Frame[] subFrames) {
        super("CHAP");
        this.chapterId = chapterId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.subFrames = subFrames;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later read.
     */
    public ChapterFrame(Parcel parcel) {
        super("CHAP");
        String chapterId = parcel.readString();
        this.chapterId = chapterId;
        this.startTime = parcel.readInt();
        this.endTime = parcel.readInt();
        this.startOffset = parcel.readLong();
        this.endOffset = parcel.readLong();
        // The count written by writeToParcel sizes the array before any nested frame is read.
        int count = parcel.readInt();
        this.subFrames = new Id3Frame[count];
        for (int i = 0; i < count; i++) {
            // Each nested frame is read with Id3Frame's class loader and cast back to Id3Frame.
            this.subFrames[i] = (Id3Frame) parcel.readParcelable(Id3Frame.class.getClassLoader());
        }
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
        if (obj == null || ChapterFrame.class != obj.getClass()) {
            return false;
        }
        ChapterFrame other = (ChapterFrame) obj;
        // Nested frames are compared element by element through Arrays.equals, not by array
        // identity.
        return this.startTime == other.startTime
                && this.endTime == other.endTime
                && this.startOffset == other.startOffset
                && this.endOffset == other.endOffset
                && BuildInfo.areEqual(this.chapterId, other.chapterId)
                && Arrays.equals(this.subFrames, other.subFrames);
    }

    @Override
    public final int hashCode() {
        // The seed is 17 * 31 = 527, then times, the low 32 bits of each offset and chapterId are
        // folded in, with 0 for a null id. For example, all-zero fields and a null id give 527 *
        // 31^4 = 486695567. subFrames is left out, which still keeps equal frames at equal hashes.
        return ((((((((this.startTime + 527) * 31) + this.endTime) * 31) + ((int) this.startOffset))
                        * 31)
                        + ((int) this.endOffset))
                * 31)
                + (this.chapterId != null ? this.chapterId.hashCode() : 0);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.chapterId);
        parcel.writeInt(this.startTime);
        parcel.writeInt(this.endTime);
        parcel.writeLong(this.startOffset);
        parcel.writeLong(this.endOffset);
        Id3Frame[] frames = this.subFrames;
        // The length goes first so the Parcel constructor knows how many frames follow; each frame
        // is written with flags 0.
        parcel.writeInt(frames.length);
        for (Id3Frame id3Frame : frames) {
            parcel.writeParcelable(id3Frame, 0);
        }
    }
}
