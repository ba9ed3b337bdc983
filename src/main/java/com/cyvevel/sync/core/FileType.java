/*
 * Immutable holder whose three values are assigned only in the constructor. For folders
 * FileTypeDetector uses "inode/directory" with an empty extension.
 */
package com.cyvevel.sync.core;

/**
 * A detected file type: the MIME type (never null, "application/octet-stream" when unknown), the
 * extension in lower case (empty when the name has none) and the category.
 */
public final class FileType {
    public final String mimeType;
    public final String extension;
    public final DocumentType category;

    public FileType(String mimeType, String extension, DocumentType category) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.category = category;
    }
}
