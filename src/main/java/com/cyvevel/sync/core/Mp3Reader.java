/*
 * Splits a byte stream of audio frames and writes each frame as one sample to a ChunkSink track.
 * consume runs a three-state machine over each chunk: state 0 scans for the frame sync, state 1
 * collects and parses the 4-byte header with FrameHeader, and state 2 copies the frame body.
 * bytesRead and lastFrameSync carry partial progress between calls, so a sync, header or frame may
 * be split across chunks. init must run before consume, which asserts the output track created
 * there; setTimestamp supplies the time of the next sample, and reset returns to scanning. The
 * format is written once, from the first header that parses.
 */
package com.cyvevel.sync.core;

public final class Mp3Reader implements ElementaryStreamReader {
    /**
     * Set from the first valid header as samplesPerFrame * 1000000 / sampleRate, using integer
     * division: 1152 samples at 44100 Hz give 26122 µs.
     */
    public long frameDurationUs;
    public int frameSize;
    public final String language;
    /**
     * Byte 0 is preset to 0xFF by the constructor, because the scan consumes the first sync byte
     * without copying it.
     */
    public final ParsableByteArray headerBuffer = new ParsableByteArray(4);
    public ChunkSink output;
    /**
     * 0 scans for sync, 1 reads the header, 2 copies the frame body; any other value reaches
     * Unsupported.throwIllegalState.
     */
    public int state = 0;
    public int bytesRead;
    public boolean lastFrameSync;
    /**
     * -9223372036854775807 marks an unknown time; while it holds, frame bytes are still written
     * but no sample is committed.
     */
    public long timeUs;
    public final FrameHeader headerParser;
    public boolean formatWritten;
    public String trackId;

    @Override
    public final void release() {
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.bytesRead = 0;
        this.lastFrameSync = false;
        this.timeUs = -9223372036854775807L;
    }

    @Override
    public final void consume(ParsableByteArray parsableByteArray) {
        Assertions.checkNotNull(this.output);
        scan:
        while (parsableByteArray.bytesLeft() > 0) {
            switch (this.state) {
                case 0: {
                    // Look for the 11-bit frame sync spread over two bytes.
                    byte[] bytes = parsableByteArray.data;
                    int position = parsableByteArray.position;
                    int limit = parsableByteArray.limit;
                    while (position < limit) {
                        byte current = bytes[position];
                        boolean isSyncByte = (current & 255) == 255;
                        // A sync is a 0xFF byte followed by a byte with its top three bits set;
                        // lastFrameSync remembers a trailing 0xFF, so a sync split between two
                        // calls is still found.
                        boolean found = this.lastFrameSync && (current & 224) == 224;
                        this.lastFrameSync = isSyncByte;
                        if (found) {
                            parsableByteArray.setPosition(position + 1);
                            this.lastFrameSync = false;
                            // Only the second sync byte needs copying, and bytesRead starts at 2
                            // because byte 0 already holds 0xFF.
                            this.headerBuffer.data[1] = bytes[position];
                            this.bytesRead = 2;
                            this.state = 1;
                            continue scan;
                        }
                        ++position;
                    }
                    // With no sync in this chunk, all of it is skipped; lastFrameSync still
                    // remembers whether its last byte was 0xFF.
                    parsableByteArray.setPosition(limit);
                    break;
                }
                case 1: {
                    int toRead = Math.min(parsableByteArray.bytesLeft(), 4 - this.bytesRead);
                    parsableByteArray.readBytes(this.headerBuffer.data, this.bytesRead, toRead);
                    this.bytesRead += toRead;
                    // Waits for further input until all 4 header bytes are collected.
                    if (this.bytesRead < 4) break;
                    this.headerBuffer.setPosition(0);
                    int header = this.headerBuffer.readInt();
                    FrameHeader frameHeader = this.headerParser;
                    if (!frameHeader.parseHeader(header)) {
                        this.bytesRead = 0;
                        this.state = 1;
                        break;
                    }
                    this.frameSize = frameHeader.frameLength;
                    if (!this.formatWritten) {
                        long duration = frameHeader.samplesPerFrame * 1000000L;
                        int sampleRate = frameHeader.sampleRate;
                        this.frameDurationUs = duration / sampleRate;
                        FormatBuilder builder = new FormatBuilder();
                        builder.id = trackId;
                        builder.sampleMimeType = (String) frameHeader.mimeType;
                        builder.maxInputSize = 4096;
                        builder.channelCount = frameHeader.channels;
                        builder.sampleRate = sampleRate;
                        builder.language = this.language;
                        Format format = new Format(builder);
                        this.output.setFormat(format);
                        this.formatWritten = true;
                    }
                    this.headerBuffer.setPosition(0);
                    // The header bytes go to the output before the body, so frameSize counts them;
                    // state 2 continues from bytesRead 4 up to frameSize.
                    this.output.writeBuffer(4, this.headerBuffer);
                    this.state = 2;
                    break;
                }
                case 2: {
                    int toWrite = Math.min(parsableByteArray.bytesLeft(), this.frameSize - this.bytesRead);
                    this.output.writeBuffer(toWrite, parsableByteArray);
                    this.bytesRead += toWrite;
                    if (this.bytesRead < this.frameSize) break;
                    if (this.timeUs != -9223372036854775807L) {
                        // Commits one sample of frameSize bytes with flag 1, then advances timeUs
                        // by one frame, for example by 26122 µs.
                        this.output.writeSample(this.timeUs, 1, this.frameSize, 0, null);
                        this.timeUs += this.frameDurationUs;
                    }
                    this.bytesRead = 0;
                    this.state = 0;
                    break;
                }
                default: {
                    Unsupported.throwIllegalState();
                    return;
                }
            }
        }
    }

    @Override
    public final void setTimestamp(int flags, long timeUs) {
        // The unknown-time value is ignored, so an earlier known time is kept.
        if (timeUs != -9223372036854775807L) {
            this.timeUs = timeUs;
        }
    }

    @Override
    public final void init(ExtractorOutput extractorOutput, TrackIdGenerator trackIdGenerator) {
        // The generator is advanced once before trackId is read and again before id is used to
        // create track type 1.
        trackIdGenerator.prepare();
        trackIdGenerator.advance();
        this.trackId = trackIdGenerator.trackId;
        trackIdGenerator.advance();
        this.output = extractorOutput.track(trackIdGenerator.id, 1);
    }

    public Mp3Reader(String language) {
        this.headerBuffer.data[0] = -1;
        this.headerParser = new FrameHeader();
        this.timeUs = -9223372036854775807L;
        this.language = language;
    }
}
