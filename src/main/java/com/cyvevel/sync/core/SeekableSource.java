/*
 * Gives a length and a current Chunk that callers can read or replace.
 */
package com.cyvevel.sync.core;

public interface SeekableSource {
    Chunk getCurrent();
    long getLength();
    void setCurrent(Chunk chunk);
}
