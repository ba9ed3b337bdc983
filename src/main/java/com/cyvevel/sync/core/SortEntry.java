/*
 * Carries a file's sort keys, worked out once, so SortComparator reads plain fields rather than
 * the file system on each comparison. lowerName orders by name and breaks every tie.
 */
package com.cyvevel.sync.core;

import java.io.File;

/**
 * One file as MainActivity.sortFiles sorts it. modified and size are 0 unless the sort mode
 * needs them.
 */
public final class SortEntry {
    public final File file;
    public final boolean directory;
    public final String lowerName;
    public final long modified;
    public final long size;

    public SortEntry(File file, boolean directory, String lowerName, long modified, long size) {
        this.file = file;
        this.directory = directory;
        this.lowerName = lowerName;
        this.modified = modified;
        this.size = size;
    }
}
