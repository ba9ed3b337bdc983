/*
 * Works from the name alone, apart from asking File whether it is a directory. detect is the entry
 * point for local files, and detectByName also serves names that come with a reported MIME type.
 * The category comes from a fixed order of checks, so the first match wins.
 */
package com.cyvevel.sync.core;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Tells a file's type from its name: the extension gives the MIME type through the system's
 * MimeTypeMap, and the MIME type gives the category.
 */
public final class FileTypeDetector {
    /**
     * The detector holds no state, so one shared instance serves every caller.
     */
    public static final FileTypeDetector INSTANCE = new FileTypeDetector();

    public final FileType detect(File file) {
        return detectByName(file.getName(), null, file.isDirectory());
    }

    /**
     * A given MIME type (as a cloud drive reports it) wins over the guess from the extension.
     * A name such as "x.apk.1", left by a repeated download, still counts as an APK; whether it
     * really is one is checked where it is installed.
     */
    public final FileType detectByName(String name, String mimeType, boolean directory) {
        if (directory) {
            return new FileType("inode/directory", "", DocumentType.FOLDER);
        }
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz",
        // and a name without a dot gives "".
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = mimeType;
        if (mime == null || StringHelpers.isBlank(mime)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // Reached only when neither the given type nor the extension produced a MIME type.
        if (mime == null && name.toLowerCase(Locale.ROOT).contains(".apk.")) {
            mime = "application/vnd.android.package-archive";
        }
        if (mime == null) {
            mime = "application/octet-stream";
        }
        DocumentType category;
        if (mime.startsWith("image/")) {
            category = DocumentType.IMAGE;
        } else if (mime.startsWith("text/")) {
            category = DocumentType.TEXT;
        } else if (mime.equals("application/pdf")) {
            category = DocumentType.PDF;
        } else if (mime.startsWith("application/vnd.openxmlformats-officedocument.")) {
            category = DocumentType.OPEN_XML;
        } else if (mime.equals("application/vnd.android.package-archive")) {
            category = DocumentType.APK;
        } else if (mime.startsWith("audio/")) {
            category = DocumentType.AUDIO;
        } else if (mime.startsWith("video/")) {
            category = DocumentType.VIDEO;
        } else if (ListUtils.listOf(new String[]{"zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz"}).contains(extension)) {
            category = DocumentType.ARCHIVE;
        } else {
            category = DocumentType.OTHER;
        }
        return new FileType(mime, extension, category);
    }
}
