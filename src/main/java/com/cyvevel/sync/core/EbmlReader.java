/*
 * Keeps the state for reading EBML elements: the current element, its id length and data size, the
 * read position and a stack of enclosing master elements. It also reads fixed-width big-endian
 * integers through a shared 8-byte scratch array.
 */
package com.cyvevel.sync.core;

import java.util.ArrayDeque;

/**
 * Ebml读取器
 */
public final class EbmlReader {
    public SessionStore currentElement;
    public int elementIdLength;
    public int elementDataSize;
    public long position;
    public final byte[] scratch = new byte[8];
    public final ArrayDeque masterElementStack = new ArrayDeque();
    public final ByteBuffer2 varIntBuffer = new ByteBuffer2(2);

    /**
     * 读取big-endian
     */
    public final long readBigEndianLong(InputReader input, int byteCount) {
        // The scratch array holds 8 bytes, so byteCount must be at most 8; the array is reused on
        // every call.
        byte[] bytes = this.scratch; // 暂存区
        input.readFully(bytes, 0, byteCount); // 复制数据
        long result = 0;
        for (int i = 0; i < byteCount; i++) {
            // Masking with 255 stops sign extension; bytes 0x01 0x02 give 258.
            result = (result << 8) | (long) (bytes[i] & 255);
        }
        return result;
    }
}
