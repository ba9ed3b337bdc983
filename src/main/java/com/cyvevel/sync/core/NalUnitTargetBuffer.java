/*
 * Accumulates byte ranges into a growable buffer, but only while isFilling is set.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;

public final class NalUnitTargetBuffer {
    public static final byte[] NAL_START_CODE = new byte[]{0, 0, 1};
    public boolean isFilling;
    public int pendingBytes;
    public int bytesWritten;
    public int targetLength;
    public byte[] dataBuffer;

    /**
     * When the range would overflow, capacity becomes twice the needed length: 10 bytes written
     * plus 8 more into a 16-byte array grows it to 36.
     */
    public final void appendData(byte[] data, int start, int end) {
        if (this.isFilling) {
            int lengthIncrement = end - start;
            if (this.dataBuffer.length < this.bytesWritten + lengthIncrement) {
                this.dataBuffer = Arrays.copyOf(this.dataBuffer, (this.bytesWritten + lengthIncrement) * 2);
            }
            System.arraycopy(data, start, this.dataBuffer, this.bytesWritten, lengthIncrement);
            this.bytesWritten += lengthIncrement;
        }
    }
}
