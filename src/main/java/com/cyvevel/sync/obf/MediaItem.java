package com.cyvevel.sync.obf;

import android.net.Uri;

/**
 * One photo or video of MediaStore. id is the MediaStore row id as text; folder is the parent
 * directory of the file, the album it belongs to.
 */
public final class MediaItem {
    public final String id;
    public final Uri uri;
    public final String name;
    public final String folder;
    public final String mimeType;
    public final long modified;
    public final long size;

    public MediaItem(String id, Uri uri, String name, String folder, String mimeType, long modified, long size) {
        this.id = id;
        this.uri = uri;
        this.name = name;
        this.folder = folder;
        this.mimeType = mimeType;
        this.modified = modified;
        this.size = size;
    }

    public final boolean isVideo() {
        return this.mimeType.startsWith("video/");
    }

    /**
     * Changes whenever the file changes, so a cached bitmap of an older version is not reused.
     */
    public final String getKey() {
        // Joins uri, modification time and size with '#'; a rewrite that leaves all three
        // unchanged keeps the same key.
        return this.uri + "#" + this.modified + "#" + this.size;
    }
}
