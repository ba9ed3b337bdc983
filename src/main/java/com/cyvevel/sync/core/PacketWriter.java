package com.cyvevel.sync.core;

/**
 * Incrementally writes frame samples and metadata into a {@link ChunkSink}.
 */
public final class PacketWriter {

    public final ChunkSink sink;
    public final PacketState state;
    public final ParsableByteArray headerBuffer;
    public final ParsableByteArray prefixBuffer;
    public final ParsableByteArray payloadBuffer;

    public FrameHeader chunkHeader;
    public int sampleIndex;
    public StreamConfig format;
    public int runIndex;
    public int runPosition;
    public int elapsed;
    public boolean started;

    /** Creates a writer bound to the given sink and initial format/metadata snapshots. */
    public PacketWriter(ChunkSink sink, StreamConfig format, FrameHeader chunkHeader) {
        this.sink = sink;
        this.format = format;
        this.chunkHeader = chunkHeader;

        state = new PacketState();
        headerBuffer = new ParsableByteArray();
        prefixBuffer = new ParsableByteArray(1);
        payloadBuffer = new ParsableByteArray();

        // All counters start from reset, and the sink receives the track format before any sample.
        onDecodingStarted(format, chunkHeader);
    }

    private void onDecodingStarted(StreamConfig format, FrameHeader chunkHeader) {
        this.format = format;
        this.chunkHeader = chunkHeader;
        sink.setFormat(format.track.format);
        reset();
    }

    /** Returns the current sample metadata object, or null when uninitialized. */
    public Sample getCurrentSample() {
        if (!started) {
            return null;
        }

        PacketState state = this.state;
        FrameHeader header = state.header;
        int descriptionIndex = header.descriptionIndex;
        // A per-fragment sample in state overrides the track entry chosen by descriptionIndex.
        // Only encrypted samples are returned.
        Sample sample = state.sample != null ? state.sample : format.track.samples[descriptionIndex];
        return sample != null && sample.isEncrypted ? sample : null;
    }

    /** Advances to the next sample position. Returns false at the end of the metadata run. */
    public boolean advanceSample() {
        // sampleIndex counts every call, even before started is set.
        sampleIndex++;
        if (!started) {
            return false;
        }

        runPosition++;
        int[] sizes = state.runLengths;
        int runIndex = this.runIndex;
        // Reaching the end of the current run moves to the next run and reports false.
        if (runPosition == sizes[runIndex]) {
            this.runIndex = runIndex + 1;
            runPosition = 0;
            return false;
        }
        return true;
    }

    /** Writes sample data to the sink and returns the chunk size in bytes. */
    public int writeSampleData(int sampleSize, int clearHeaderSize) {
        Sample sample = getCurrentSample();
        if (sample == null) {
            return 0;
        }

        // With no per-sample IV size, the sample's default IV is written from payloadBuffer
        // instead.
        int size = sample.ivSize;
        PacketState state = this.state;
        ParsableByteArray data;

        if (size != 0) {
            data = state.encryptionData;
        } else {
            byte[] defaultIv = sample.defaultIv;
            data = payloadBuffer;
            data.reset(defaultIv, defaultIv.length);
            size = defaultIv.length;
        }

        int index = sampleIndex;
        boolean hasSubsamples = state.hasEncryptionData && state.subsampleFlags[index];
        boolean subsampleEncryption = hasSubsamples || clearHeaderSize != 0;

        ParsableByteArray prefix = prefixBuffer;
        // Bit 7 flags subsample data and the low bits carry the IV size, so the size must stay
        // below 128.
        byte prefixByte = (byte) ((subsampleEncryption ? 128 : 0) | size);
        prefix.data[0] = prefixByte;
        prefix.setPosition(0);

        ChunkSink sink = this.sink;
        sink.writeBuffer(1, prefix);
        sink.writeBuffer(size, data);

        if (!subsampleEncryption) {
            // The 1-byte prefix plus IV bytes are written; an 8-byte IV returns 9.
            return size + 1;
        }

        ParsableByteArray header = headerBuffer;
        if (!hasSubsamples) {
            // An 8-byte block is built: bytes 0-1 hold 1 as a big-endian short, bytes 2-3
            // clearHeaderSize and bytes 4-7 sampleSize, both big-endian. The return value is prefix +
            // IV + 8.
            header.reset(8);
            byte[] headerBytes = header.data;
            headerBytes[0] = 0;
            headerBytes[1] = 1;
            headerBytes[2] = (byte) ((clearHeaderSize >> 8) & 255);
            headerBytes[3] = (byte) (clearHeaderSize & 255);
            headerBytes[4] = (byte) ((sampleSize >> 24) & 255);
            headerBytes[5] = (byte) ((sampleSize >> 16) & 255);
            headerBytes[6] = (byte) ((sampleSize >> 8) & 255);
            headerBytes[7] = (byte) (sampleSize & 255);
            sink.writeBuffer(8, header);
            return size + 9;
        }

        ParsableByteArray payload = state.encryptionData;
        int count = payload.readUnsignedShort();
        payload.skipBytes(-2);
        // The data is a 2-byte count plus 6 bytes per entry; 3 entries make 20 bytes.
        int total = count * 6 + 2;

        if (clearHeaderSize != 0) {
            // A copy is patched so state.encryptionData stays unchanged. clearHeaderSize is added to the
            // 16-bit value at bytes 2-3, e.g. 0x0010 + 5 = 0x0015, and carries past 16 bits are
            // dropped.
            header.reset(total);
            byte[] array = header.data;
            payload.readBytes(array, 0, total);
            int highByte = array[2] & 255;
            int lowByte = array[3] & 255;
            int combined = (highByte << 8) | lowByte;
            combined += clearHeaderSize;
            array[2] = (byte) ((combined >> 8) & 255);
            array[3] = (byte) (combined & 255);
        } else {
            header = payload;
        }

        sink.writeBuffer(total, header);
        return size + 1 + total;
    }

    /**
     * Clearing started makes getCurrentSample return null and advanceSample return false until
     * started is set again.
     */
    public void reset() {
        PacketState state = this.state;
        state.runCount = 0;
        state.decodeTime = 0L;
        state.decodeTimeKnown = false;
        state.hasEncryptionData = false;
        state.encryptionDataPending = false;
        state.sample = null;
        sampleIndex = 0;
        runIndex = 0;
        runPosition = 0;
        elapsed = 0;
        started = false;
    }
}
