/*
 * Converts between byte positions and playback times for a stream treated as constant bitrate,
 * whose data starts at firstFramePosition. The constructor derives the data size and duration from
 * the input length. seekTo turns a time into a block-aligned byte offset and returns one seek
 * point, or two that bracket the request. When the input length is -1, the duration is a sentinel,
 * and seeking past time 0 is offered only if hasSeekTable is set. getPosition reports the computed
 * duration.
 */
package com.cyvevel.sync.core;

public final class BitrateSeekMap implements SeekMapSource, SeekableSource2 {
    public final int bitrate;
    public final int blockSize;
    public final long firstFramePosition;
    public final long dataSize;
    public final long inputLength;
    public final boolean hasSeekTable;
    public final long durationUs; // us


    public BitrateSeekMap(long inputLength, long firstFramePosition, int bitrate,
                          int blockSize, boolean hasSeekTable) {
        this.inputLength = inputLength;
        this.firstFramePosition = firstFramePosition;
        // A blockSize of -1 becomes 1, so alignment falls back to single bytes and the division in
        // seekTo never uses -1.
        this.blockSize = blockSize == -1 ? 1 : blockSize;
        this.bitrate = bitrate;
        this.hasSeekTable = hasSeekTable;
        if (inputLength == -1) {
            this.dataSize = -1;
            // With an unknown length, both dataSize and the duration are left as sentinels rather
            // than computed.
            this.durationUs = -9223372036854775807L; // us
        } else {
            this.dataSize = inputLength - firstFramePosition;
            // Bytes times 8,000,000 divided by bits per second gives microseconds: 16000 bytes at
            // 128000 bps is 1,000,000 us. A negative size is clamped to 0.
            this.durationUs = Math.max(0L, dataSize) * 8000000 / bitrate;
        }
    }

    @Override
    public final long getStartTimeUs() {
        return -1;
    }

    @Override
    public final boolean isSeekable() {
        return (this.dataSize != -1) || this.hasSeekTable;
    }

    @Override
    public final long getTimeUsForPosition(long position) {
        // Positions before the first frame all map to time 0.
        return Math.max(0L, position - firstFramePosition) * 8000000 / bitrate;
    }

    @Override
    public final SeekPositionPair seekTo(long us) {
        // With no size and no seek table, the only seek point is time 0 at firstFramePosition.
        if (dataSize == -1 && !hasSeekTable) {
            SeekPosition seekPoint = new SeekPosition(0, firstFramePosition);
            return new SeekPositionPair(seekPoint, seekPoint);
        }

        // 计算目标 byte offset(相对音频数据段起始)，并对齐到 blockSize
        long offset = this.bitrate * us / 8000000L;
        // For example, bitrate 128000 and us 1,000,000 give offset 16000; with blockSize 4096 this
        // aligns down to 12288.
        long alignedOffset = (offset / blockSize) * blockSize;

        // Keeps the point at least one block before the end of the data. If dataSize is smaller
        // than blockSize this goes negative, and the next line then clamps it to 0.
        if (dataSize != -1) alignedOffset = Math.min(alignedOffset, dataSize - blockSize);

        long position/* bytes */ = Math.max(alignedOffset, 0L) + firstFramePosition;
        // The time is recomputed from the aligned position, so it is never later than the request:
        // 12288 bytes gives 768000 us.
        long timeUs = Math.max(0L, position - firstFramePosition) * 8000000L / bitrate;
        SeekPosition seekPoint = new SeekPosition(timeUs, position);

        // When the aligned point falls before the target, a point one block later is offered if it
        // is still below inputLength, bracketing the request.
        if (dataSize != -1 && timeUs < us) {
            long positionAdjust = position + blockSize;
            if (positionAdjust < this.inputLength) {
                long timeUsAdjust = Math.max(0L, positionAdjust - firstFramePosition) * 8000000L / bitrate;
                SeekPosition seekPointAdjust = new SeekPosition(timeUsAdjust, positionAdjust);
                return new SeekPositionPair(seekPoint, seekPointAdjust);
            }
        }
        return new SeekPositionPair(seekPoint, seekPoint);
    }

    @Override
    public final long getPosition() {
        return durationUs;
    }
}
