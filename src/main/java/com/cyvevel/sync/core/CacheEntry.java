/*
 * Holds a fixed position, flag and payload, plus a mutable retries counter; the constructor's
 * third argument is not stored.
 */
package com.cyvevel.sync.core;

public final class CacheEntry {
    public int retries;
    public final long position;
    public final boolean flag;
    public final Object payload;

    public CacheEntry(long position, boolean flag, long unused, Object payload) {
        this.position = position;
        this.flag = flag;
        this.payload = payload;
    }
}
