/*
 * Recognises a raw stream of frames that begin with one of two sync words, possibly preceded by
 * ID3 tags, and hands its bytes unchanged to a single AudioStreamReader. sniff only peeks: it
 * steps over the tags, then needs four back-to-back frames starting within 8192 candidate offsets.
 * init declares the one track and the seek map before any read. Each read pulls up to 16384 bytes
 * into the one shared buffer; seek only clears state, so the next read re-seeds the reader.
 */
package com.cyvevel.sync.core;

/**
 * Detects its stream by sync words and feeds raw input in chunks to a single AudioStreamReader.
 */
public final class Ac4Extractor implements Extractor {
    public final AudioStreamReader elementaryReader = new AudioStreamReader(1, null);
    /**
     * Reused on every read; its 16384-byte array matches the read size.
     */
    public final ParsableByteArray buffer = new ParsableByteArray(16384);
    /**
     * False after construction and after every seek, so the next read re-seeds the reader before
     * feeding it.
     */
    public boolean started;

    @Override
    public final boolean sniff(InputReader reader) {
        // Ten bytes hold a full ID3 header and the 7-byte frame header.
        ParsableByteArray scratch = new ParsableByteArray(10);
        // Total bytes taken by the ID3 tags found so far; it becomes the base offset of the frame
        // search.
        int skippedBytes = 0;
        while (true) {
            byte[] header = scratch.data;
            ExtractorInput extractorInput = (ExtractorInput) reader;
            extractorInput.peekFully(header, 0, 10, false);
            scratch.setPosition(0);
            // 0x494433 marks a leading ID3 tag
            if (scratch.readUnsignedInt24() != 4801587) {
                // Rewinds the peek to the start of input, then moves past every ID3 tag found so
                // far.
                extractorInput.peekBufferPosition = 0;
                extractorInput.advancePeekPosition(skippedBytes, false);
                int validFrameCount = 0;
                // The offset where the current run of frames began.
                int headerPosition = skippedBytes;
                while (true) {
                    // Peeks from the current peek position, which advances frame by frame while
                    // sync words keep matching.
                    extractorInput.peekFully(scratch.data, 0, 7, false);
                    scratch.setPosition(0);
                    int headerSize = 7;
                    int syncWord = scratch.readUnsignedShort();
                    // 0xAC40 / 0xAC41 are the frame sync words
                    if (syncWord == 44096 || syncWord == 44097) {
                        validFrameCount++;
                        // The fourth consecutive sync word is enough; a single match could be a
                        // false hit in payload data.
                        if (validFrameCount >= 4) {
                            return true;
                        }
                        byte[] frameHeader = scratch.data;
                        int frameSize;
                        if (frameHeader.length < 7) {
                            frameSize = -1;
                        } else {
                            // Example: if bytes 2-3 are 0x01 0x00, the length is 256 and the
                            // header is 4. With 0xAC41 it grows to 6, so the frame size is 262.
                            int frameLength = (frameHeader[3] & 255) | ((frameHeader[2] & 255) << 8);
                            // The value 0xFFFF means the real length is the 24-bit value in bytes
                            // 4-6, and the header size stays 7.
                            if (frameLength == 65535) {
                                frameLength = ((frameHeader[6] & 255) | ((frameHeader[5] & 255) << 8) | ((frameHeader[4] & 255) << 16));
                            } else {
                                headerSize = 4;
                            }
                            if (syncWord == 44097) {
                                headerSize += 2;
                            }
                            frameSize = frameLength + headerSize;
                        }
                        if (frameSize != -1) {
                            // Subtracts the 7 header bytes already peeked, landing on the next
                            // expected sync word (255 bytes in the 262 example).
                            extractorInput.advancePeekPosition(frameSize - 7, false);
                            continue;
                        }
                        return false;
                    }
                    // On a mismatch the search restarts one byte further on, and the frame count
                    // goes back to zero.
                    extractorInput.peekBufferPosition = 0;
                    headerPosition++;
                    // Gives up once the search start is 8192 bytes past the ID3 tags.
                    if (headerPosition - skippedBytes >= 8192) {
                        return false;
                    }
                    // Because the peek was rewound to 0, this advance is an absolute offset.
                    // Example: no tags and a mismatch at 0: headerPosition becomes 1 and the next
                    // try starts at byte 1.
                    extractorInput.advancePeekPosition(headerPosition, false);
                    validFrameCount = 0;
                }
            }
            // Skips the rest of the 10-byte tag header up to the 4-byte synchsafe size field.
            scratch.skipBytes(3);
            // A synchsafe size uses 7 bits of each of its 4 bytes.
            int tagLength = scratch.readSynchSafeInt();
            // The tag occupies its size plus the 10-byte header. Only the size is advanced because
            // those 10 bytes were already peeked.
            skippedBytes += tagLength + 10;
            extractorInput.advancePeekPosition(tagLength, false);
        }
    }

    @Override
    public final int read(InputReader input, PositionHolder positionHolder) {
        // Reads at most one buffer's worth; -1 (end of input) is passed straight back.
        int read = ((ExtractorInput) input).read(buffer.data, 0, 16384);
        if (read == -1) {
            return -1;
        } else {
            buffer.setPosition(0);
            // The limit stops the reader at the bytes actually read this time.
            buffer.setLimit(read);
            if (this.started) {
                elementaryReader.consume(buffer);
            } else {
                // The first chunk after init or seek re-seeds the reader at time 0 before
                // consuming.
                elementaryReader.seek(4, 0L);
                this.started = true;
                elementaryReader.consume(buffer);
            }
            // Zero asks the caller to keep reading.
            return 0;
        }
    }

    @Override
    public final void release() {
    }

    @Override
    public final void seek(long position, long timeUs) {
        // Clearing started makes the next read re-seed the reader.
        this.started = false;
        // The reader drops its partial frame state along with the flag.
        this.elementaryReader.resetState();
    }

    @Override
    public final void init(ExtractorOutput extractorOutput) {
        TrackIdGenerator generator = new TrackIdGenerator(0, 1);
        elementaryReader.createTracks(extractorOutput, generator);
        // Tracks are closed after the only track is created.
        extractorOutput.endTracks();
        // Only one track is declared, and the seek map gets Long.MIN_VALUE + 1 as its duration.
        extractorOutput.seekMap(new UnsetTimeline(-9223372036854775807L));
    }
}
