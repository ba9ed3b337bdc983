package com.cyvevel.sync.core;

public final class BitrateSeekMap implements SeekMapSource, SeekableSource2 {
    public final int bitrate;
    public final int blockSize;
    public final long dataEndPosition;
    public final long dataSize;
    public final long dataStartPosition;
    public final boolean hasSeekTable;
    public final long durationUs; // us


    public BitrateSeekMap(long dataStartPosition, long dataEndPosition, int bitrate,
                          int blockSize, boolean hasSeekTable) {
        this.dataStartPosition = dataStartPosition;
        this.dataEndPosition = dataEndPosition;
        // -1 becomes 1, which makes block alignment a no-op.
        this.blockSize = blockSize == -1 ? 1 : blockSize;
        this.bitrate = bitrate;
        this.hasSeekTable = hasSeekTable;
        // -1 marks an unknown size: dataSize is -1 and durationUs takes the sentinel below.
        if (dataStartPosition == -1) {
            this.dataSize = -1;
            this.durationUs = -9223372036854775807L; // us
        } else {
            this.dataSize = dataStartPosition - dataEndPosition;
            // bytes * 8 / bitrate gives seconds, and * 1000000 gives us. 16000 bytes at 128000
            // bit/s is 1000000 us. A negative size counts as 0.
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
        return Math.max(0L, position - dataEndPosition) * 8000000 / bitrate;
    }

    @Override
    public final SeekPositionPair seekTo(long us) {
        long dataSize = this.dataSize, dataEndPosition = this.dataEndPosition;
        // With no size and no seek table, the only seek point is time 0 at dataEndPosition.
        if (dataSize == -1 && !hasSeekTable) {
            SeekPosition seekPoint = new SeekPosition(0, dataEndPosition);
            return new SeekPositionPair(seekPoint, seekPoint);
        }

        // 计算目标 byte offset(相对音频数据段起始)，并对齐到 blockSize
        long l = this.bitrate * us / 8000000L;
        int i = this.blockSize;
        long j = (l / i) * i;

        // With a known size, the target is clamped to at most one block before the end.
        if (dataSize != -1) j = Math.min(j, dataSize - i);

        long position/* bytes */ = Math.max(j, 0L) + dataEndPosition;
        long timeUs = Math.max(0L, position - dataEndPosition) * 8000000L / bitrate;
        SeekPosition seekPoint = new SeekPosition(timeUs, position);

        // When the aligned point falls before the target, a point one block later is offered if it
        // is still below dataStartPosition, bracketing the request.
        if (dataSize != -1 && timeUs < us) {
            long positionAdjust = position + i;
            if (positionAdjust < this.dataStartPosition) {
                long timeUsAdjust = Math.max(0L, positionAdjust - dataEndPosition) * 8000000L / bitrate;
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
