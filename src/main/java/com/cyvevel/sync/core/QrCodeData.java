/*
 * An immutable holder whose constructor applies a bitmask of defaulted arguments.
 */
package com.cyvevel.sync.core;

/**
 * A login QR code: the text it encodes, or the drive's own image of it, and the token and extra
 * value its status polls send back.
 */
public final class QrCodeData {
    public final String content;
    public final byte[] imageBytes;
    public final String token;
    public final String extra;

    /**
     * Bits of defaults mark the arguments left at their defaults: 2 imageBytes and 8 extra (none).
     * The long argument, bit 16, is the time the code was made, which nothing reads.
     */
    public QrCodeData(String content, byte[] imageBytes, String token, String extra, long createdAt, int defaults) {
        this.content = content;
        // For example, defaults 10 (2 | 8) sets both imageBytes and extra to null; createdAt is
        // never stored.
        this.imageBytes = (defaults & 2) != 0 ? null : imageBytes;
        this.token = token;
        this.extra = (defaults & 8) != 0 ? null : extra;
    }
}
