/*
 * A plain enumeration of ten file kinds whose constants carry no data.
 */
package com.cyvevel.sync.core;

/** What a file is, as the screens show it. */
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
