package com.cyvevel.sync.core;

/**
 * What a file is, as the screens show it. MainActivity and the cloud screens switch on the
 * ordinals (icons, reader categories, the type line of the open dialog), so the order is fixed.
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
