package com.cyvevel.sync.core;

/**
 * What a file is, as the screens show it. The cloud screens compare the ordinals (icons, reader
 * categories), so the order is fixed.
 */
public enum DocumentType {
    FOLDER,
    IMAGE,
    TEXT,
    PDF,
    OPEN_XML,
    APK,
    AUDIO,
    VIDEO,
    ARCHIVE,
    OTHER,
}
