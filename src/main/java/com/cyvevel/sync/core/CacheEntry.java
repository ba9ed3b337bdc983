package com.cyvevel.sync.core;

public final class CacheEntry {
    public int retries;
    public final long position;
    public final boolean flag;
    public final Object payload;

    /**
     * The third argument is not stored. retries starts at 0.
     */
    public CacheEntry(long j10, boolean z10, long j11, Object obj) {
        this.position = j10;
        this.flag = z10;
        this.payload = obj;
    }
}
