/*
 * ShareUploadTask builds it from the "url" and "expires_in" fields of the create reply; optLong
 * leaves expiresInSeconds at 0 when that field is absent.
 */
package com.cyvevel.sync.core;

/** A share of the share service: the address the phone opens (the QR's content) and its lifetime. */
public final class ShareCode {
    public final String content;
    public final long expiresInSeconds;

    public ShareCode(String content, long expiresInSeconds) {
        this.content = content;
        this.expiresInSeconds = expiresInSeconds;
    }
}
