/*
 * Holds one immutable entry of a drive listing: its size, id, name, path, content hash and whether
 * it is a folder. The second constructor takes a bitmask that resets chosen arguments to zero or
 * "". toJson writes all six fields under fixed keys, so another screen or service can rebuild the
 * entry from JSON.
 */
package com.cyvevel.sync.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file or folder of a drive. id is what the drive's calls take; path and sha1 are "" where the
 * drive gives none.
 */
public final class CloudNode {
    /**
     * Bytes as the drive reports them. It is 0 when the size was left at its default.
     */
    public final long size;
    public final String id;
    public final String name;
    public final String path;
    public final String sha1;
    public final boolean isFolder;

    public CloudNode(long size, String id, String name, String path, String sha1, boolean folder) {
        this.size = size;
        this.id = id;
        this.name = name;
        this.path = path;
        this.sha1 = sha1;
        this.isFolder = folder;
    }

    /**
     * Bits of defaults mark the arguments left at their defaults: 8 size (0), 16 path and 32 sha1
     * (both "").
     */
    public CloudNode(String id, String name, boolean folder, long size, String path, String sha1, int defaults) {
        // Example: defaults 24 (8 | 16) gives size 0 and path "", while the passed sha1 is kept
        // because bit 32 is clear.
        this((defaults & 8) != 0 ? 0L : size, id, name, (defaults & 16) != 0 ? "" : path, (defaults & 32) != 0 ? "" : sha1, folder);
    }

    /** The fields under the names CloudDriveActivity and CloudTransferService read back. */
    public final JSONObject toJson() {
        try {
            // The flag goes out under "folder", not the field name isFolder. Readers must use that
            // key.
            return new JSONObject().put("id", id).put("name", name).put("folder", isFolder).put("size", size).put("path", path).put("sha1", sha1);
        } catch (JSONException e) {
            // put throws JSONException for values such as a non-finite number, which a long or
            // String field never is, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
