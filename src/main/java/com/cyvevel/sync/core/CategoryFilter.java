/*
 * Filters files for a MainActivity category by asking FileTypeDetector for the file's type and
 * matching it against the category name. An unknown category name matches nothing.
 */
package com.cyvevel.sync.core;

import java.io.File;

/**
 * Which files belong to a category of MainActivity (kind 5): images of at least 1 KB (1024
 * bytes), audio, APK. Files only; a file that is gone does not match.
 */
public final class CategoryFilter implements ValueFunction {
    public final int kind;
    public final String category;

    public CategoryFilter(int kind, String category) {
        this.kind = kind;
        this.category = category;
    }

    @Override
    public final Object invoke(Object value) {
        File file = (File) value;
        // Directories and missing paths return false before the detector runs.
        if (!file.isFile()) {
            return false;
        }
        DocumentType type = FileTypeDetector.INSTANCE.detect(file).category;
        switch (this.category) {
            case "images":
                // A 512-byte image is left out, while one of exactly 1024 bytes passes.
                return type == DocumentType.IMAGE && file.length() >= 1024L;
            case "audio":
                return type == DocumentType.AUDIO;
            case "apk":
                return type == DocumentType.APK;
            default:
                return false;
        }
    }
}
