/*
 * Reads and writes whole files as UTF-8 text through java.nio.file.Files, and splits off a name's
 * extension.
 */
package com.cyvevel.sync.core;

import java.io.File;

/** File name helpers. */
public final class FileUtils {
    private FileUtils() {}

    /** The whole file as UTF-8 text. */
    public static String readText(File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Replaces the file's content with text as UTF-8. */
    public static void writeText(File file, String text) throws java.io.IOException {
        java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The part of the file's name after its last dot, or "" when the name has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Unlike FileTypeDetector, the extension keeps its case: "A.TXT" gives "TXT", and
        // ".nomedia" gives "nomedia" because its dot is at index 0.
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
