package com.cyvevel.sync.core;

/**
 * One document of a granted Android/data or Android/obb folder: its display name, its path
 * relative to the storage root (as "Android/data/<package>/..."), its size in bytes, its document
 * id on the external storage provider and its MIME type.
 */
public final class AndroidDataEntry {
    public final String name;
    public final String path;
    public final long size;
    public final String documentId;
    public final String mimeType;

    public AndroidDataEntry(String name, String path, long size, String documentId, String mimeType) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.documentId = documentId;
        this.mimeType = mimeType;
    }

    public final boolean isDirectory() {
        return "vnd.android.document/directory".equals(this.mimeType);
    }
}
