/*
 * Exposes the letters, digits, plus and slash alphabet as the data bytes of a SyncGuard built from
 * it.
 */
package com.cyvevel.sync.core;

public abstract class Base64Tables {
    // A-Za-z0-9+/
    public static final byte[] STANDARD_ALPHABET = SyncGuard.fromString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;

    static {
        // A-Za-z0-9-_
        SyncGuard.fromString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
