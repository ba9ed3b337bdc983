/*
 * Holds a CTOC ID3 frame (a table-of-contents entry with an id, ordered and top-level flags, child
 * element ids and nested frames) and carries it across Parcels. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them: the id string, two flag bytes, the string
 * array, then a count followed by each sub-frame. Equality compares every field, with the arrays
 * compared element by element.
 */
package com.cyvevel.sync.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ChapterTocFrame extends Id3Frame {
    public static final Parcelable.Creator<ChapterTocFrame> CREATOR = new IndexedParcelCreator(4);
    public final String chapterId;
    public final boolean isOrdered;
    public final boolean isTopLevel;
    public final String[] childElementIds;
    public final Id3Frame[] subFrames;

    public ChapterTocFrame(Parcel parcel) {
        super("CTOC");
        String chapterId = parcel.readString();
        this.chapterId = chapterId;
        this.isOrdered = parcel.readByte() != 0;
        this.isTopLevel = parcel.readByte() != 0;
        this.childElementIds = parcel.createStringArray();
        // The count written before the sub-frames sizes the array; each entry is then rebuilt
        // through Id3Frame's class loader.
        int count = parcel.readInt();
        this.subFrames = new Id3Frame[count];
        for (int index = 0; index < count; index++) {
            this.subFrames[index] = (Id3Frame) parcel.readParcelable(Id3Frame.class.getClassLoader());
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj != null) {
                Class<?> cls = obj.getClass();
                // Requires the exact same class, so a merely compatible object never counts as
                // equal.
                if (ChapterTocFrame.class == cls) {
                    ChapterTocFrame chapterTocFrame = (ChapterTocFrame) obj;
                    if (this.isOrdered == chapterTocFrame.isOrdered && this.isTopLevel == chapterTocFrame.isTopLevel && BuildInfo.areEqual(this.chapterId, chapterTocFrame.chapterId) && Arrays.equals(this.childElementIds, chapterTocFrame.childElementIds) && Arrays.equals(this.subFrames, chapterTocFrame.subFrames)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes only the two flags and the id, leaving the arrays out, so equal frames still hash
        // alike. Example: ordered, not top-level, null id gives ((1+527)*31+0)*31+0 = 507408.
        int hashCode = ((((this.isOrdered ? 1 : 0) + 527) * 31) + (this.isTopLevel ? 1 : 0)) * 31;
        String chapterId = this.chapterId;
        return hashCode + (chapterId != null ? chapterId.hashCode() : 0);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.chapterId);
        parcel.writeByte(this.isOrdered ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isTopLevel ? (byte) 1 : (byte) 0);
        parcel.writeStringArray(this.childElementIds);
        Id3Frame[] frames = this.subFrames;
        parcel.writeInt(frames.length);
        for (Id3Frame id3Frame : frames) {
            parcel.writeParcelable(id3Frame, 0);
        }
    }

    public ChapterTocFrame(String chapterId, boolean isOrdered, boolean isTopLevel, String[] childElementIds, Id3Frame[] subFrames) {
        super("CTOC");
        this.chapterId = chapterId;
        this.isOrdered = isOrdered;
        this.isTopLevel = isTopLevel;
        this.childElementIds = childElementIds;
        this.subFrames = subFrames;
    }
}
