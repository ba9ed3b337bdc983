/*
 * Holds one listing entry's file, detected type, folder flag, size and modification time. All are
 * fixed at construction, so later changes on disk show only in a new FileInfo.
 */
package com.cyvevel.sync.core;

import java.io.File;

/** A file of a list with what its row shows; folders have size 0. */
public final class FileInfo {
    public final File file;
    public final FileType type;
    public final boolean directory;
    public final long size;
    public final long lastModified;

    public FileInfo(File file, FileType type, boolean directory, long size, long lastModified) {
        this.file = file;
        this.type = type;
        this.directory = directory;
        this.size = size;
        this.lastModified = lastModified;
    }
}
