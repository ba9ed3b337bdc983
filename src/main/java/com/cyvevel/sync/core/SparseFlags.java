/*
 * Wraps a SparseBooleanArray to give it value equality and hashing. When sdkInt is below 24 both
 * compare only the keys in index order, ignoring the stored booleans; from 24 up they defer to the
 * array's own equals and hashCode.
 */
package com.cyvevel.sync.core;

import android.util.SparseBooleanArray;

public final class SparseFlags {
    public final SparseBooleanArray flags;

    public SparseFlags(SparseBooleanArray flags) {
        this.flags = flags;
    }

    /**
     * Rejects an index outside 0 to size minus 1 before reading the key.
     */
    public final int keyAt(int index) {
        Assertions.checkIndex(index, this.flags.size());
        return this.flags.keyAt(index);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SparseFlags)) {
            return false;
        }
        SparseFlags other = (SparseFlags) obj;

        if (TrackConstants.sdkInt < 24) {
            if (this.flags.size() != other.flags.size()) {
                return false;
            }
            for (int i = 0; i < this.flags.size(); i++) {
                if (keyAt(i) != other.keyAt(i)) {
                    return false;
                }
            }
            return true;
        }
        return this.flags.equals(other.flags);
    }

    @Override
    public final int hashCode() {
        int hash;
        int i = 0;
        if (TrackConstants.sdkInt < 24) {
            // Seeds with the size and folds in each key: keys 3 and 5 give 2×31+3=65, then
            // 65×31+5=2020.
            hash = this.flags.size();
            while (i < this.flags.size()) {
                hash = (hash * 31) + keyAt(i);
                i++;
            }
            return hash;
        }
        return this.flags.hashCode();
    }
}
