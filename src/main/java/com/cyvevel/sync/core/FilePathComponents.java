/*
 * Holds a root File with its list of path segments, comparing and hashing by both so equal paths
 * compare equal.
 */
package com.cyvevel.sync.core;

import java.io.File;
import java.util.List;

public final class FilePathComponents {
    public final File root;
    public final List segments;

    public FilePathComponents(File root, List segments) {
        this.root = root;
        this.segments = segments;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FilePathComponents)) {
            return false;
        }
        FilePathComponents other = (FilePathComponents) obj;
        return this.root.equals(other.root) && this.segments.equals(other.segments);
    }

    @Override
    public final int hashCode() {
        // Combines root hash × 31 with the segments hash, matching the two fields equals compares.
        return this.segments.hashCode() + (this.root.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "FilePathComponents(root=" + this.root + ", segments=" + this.segments + ")";
    }
}
