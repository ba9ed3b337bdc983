/*
 * Splits a DTS elementary stream into frames and passes them to a TrackOutput. consume runs a
 * three-state machine over whatever bytes arrive: state 0 slides a 32-bit window until one of four
 * sync words appears, state 1 fills the 18-byte headerTargetBuffer, and state 2 copies the rest of
 * the frame. The first complete header also yields the Format, which is sent once through
 * setFormat. createTracks must run before consume, which asserts trackOutput is set; packetStarted
 * supplies timestamps, each finished frame advances the clock by its duration, and seek returns
 * the machine to sync search.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;

public final class DtsReader implements ElementaryStreamReader {
    public String formatId;
    public TrackOutput trackOutput;
    /**
     * Bytes of the current frame taken so far, header included: state 1 counts from 4 up to 18 and
     * state 2 carries on from 18 up to frameSize.
     */
    public int bytesRead;
    /**
     * Rolling window of the last four bytes read in state 0; each new byte shifts in from the
     * right and the oldest falls off the top.
     */
    public int syncBytes;
    /**
     * Duration of the last parsed frame, added to timeUs after each committed sample.
     */
    public long frameDurationUs;
    /**
     * Built from the first full header only and never replaced, so its sample rate is used for
     * every later frame's duration.
     */
    public Format format;
    public int frameSize;
    /**
     * Holds the sync word and the rest of the 18-byte header until the frame size is known; it is
     * then written to the track as the first 18 bytes of the frame.
     */
    public final ParsableByteArray headerTargetBuffer = new ParsableByteArray(new byte[18]);
    /**
     * 0 searches for sync, 1 reads the header, 2 copies the frame body.
     */
    public int state = 0;
    /**
     * Sentinel meaning no timestamp is known; while it holds, frame bytes still go to the track
     * but no sample is committed.
     */
    public long timeUs = -9223372036854775807L;
    public final String language;

    public DtsReader(String language) {
        this.language = language;
    }

    @Override
    public final void seek() {
        // Format and trackOutput survive a seek; only position and clock are dropped, so the next
        // frame is found by a fresh sync search and stays uncommitted until packetStarted gives a
        // time.
        state = 0;
        bytesRead = 0;
        syncBytes = 0;
        timeUs = -9223372036854775807L;
    }

    @Override
    public final void consume(ParsableByteArray data) {
        Assertions.checkNotNull(this.trackOutput);
        // Runs until the input is drained; each case takes what it can and may switch state, so a
        // header or frame split across several calls resumes where it stopped.
        while (data.bytesLeft() > 0) {
            ParsableByteArray headerBuffer = this.headerTargetBuffer;
            switch (this.state) {
                case 0:
                    // Scan for one of the DTS sync words.
                    while (data.bytesLeft() > 0) {
                        // Shifting left by 8 discards the oldest byte, so after four bytes
                        // syncWord holds exactly the last four read.
                        int syncWord = (syncBytes <<= 8) | data.readUnsignedByte();
                        syncBytes = syncWord;
                        if (syncWord != 2147385345 && syncWord != -25230976 && syncWord != 536864768 && syncWord != -14745368) {
                            continue;
                        }
                        // The matched word is rebuilt most significant byte first, so header[0] is
                        // the word's first byte and later selects the stream variant.
                        byte[] header = headerBuffer.data;
                        header[0] = (byte) (syncWord >> 24 & 0xff);
                        header[1] = (byte) (syncWord >> 16 & 0xff);
                        header[2] = (byte) (syncWord >> 8 & 0xff);
                        header[3] = (byte) (syncWord & 0xff);
                        bytesRead = 4;
                        // Clearing the window keeps stale bytes out of the next search.
                        syncBytes = 0;
                        this.state = 1;
                        // Leaves only the inner scan; the outer loop then continues in state 1
                        // with the remaining bytes.
                        break;
                    }
                    break;
                case 1: {
                    byte[] target = headerBuffer.data;
                    // Header bytes may arrive across several calls; only the shortfall up to 18 is
                    // copied each time.
                    int bytesToRead = Math.min(data.bytesLeft(), 18 - bytesRead);
                    data.readBytes(target, bytesRead, bytesToRead);
                    if ((bytesRead += bytesToRead) == 18) {
                        byte[] header = headerBuffer.data;
                        if (this.format == null) {
                            String formatId = this.formatId;
                            ParsableBitArray headerBits;
                            // A first byte of 127 is parsed as is; any other variant is normalised
                            // in a copy, so the header later written to the track keeps the
                            // stream's own bytes.
                            if (header[0] == 127) {
                                headerBits = new ParsableBitArray(header, header.length);
                            } else {
                                byte[] headerCopy = Arrays.copyOf(header, header.length);
                                byte firstByte = headerCopy[0];
                                if (firstByte == -2 || firstByte == -1) {
                                    // Little-endian stream: swap each byte pair.
                                    for (int i = 0; i < headerCopy.length - 1; i += 2) {
                                        byte temp = headerCopy[i];
                                        int next = i + 1;
                                        headerCopy[i] = headerCopy[next];
                                        headerCopy[next] = temp;
                                    }
                                }
                                headerBits = new ParsableBitArray(headerCopy, headerCopy.length);
                                if (headerCopy[0] == 31) {
                                    // 14-bit stream: pack the low 14 bits of every 16-bit word together.
                                    ParsableBitArray scratchBits = new ParsableBitArray(headerCopy, headerCopy.length);
                                    // scratchBits reads 16 bits per step while headerBits writes
                                    // 14; the 18 header bytes give 144 bits, so 9 steps and 126
                                    // packed bits.
                                    while (scratchBits.bitsLeft() >= 16) {
                                        scratchBits.skipBits(2);
                                        int value = scratchBits.readBits(14) & 0x3fff;
                                        int firstBits = Math.min(8 - headerBits.bitOffset, 14);
                                        int bitOffset = headerBits.bitOffset;
                                        int firstShift = 8 - bitOffset - firstBits;
                                        byte[] bitData = headerBits.data;
                                        int byteOffset = headerBits.byteOffset;
                                        // Clears the firstBits-wide slot at bitOffset while
                                        // keeping the bits on either side, so the next line can OR
                                        // in the value's top bits; with bitOffset 0, firstBits is
                                        // 8 and firstShift 0, so the whole byte is replaced.
                                        byte masked = bitData[byteOffset] &= 65280 >> bitOffset | (1 << firstShift) - 1;
                                        int remainingBits = 14 - firstBits;
                                        bitData[byteOffset] = (byte) (masked | value >>> remainingBits << firstShift);
                                        int index = byteOffset + 1;
                                        byte[] buffer;
                                        // Writes whole middle bytes; since at most 8 bits go
                                        // first, this runs at most once, only when fewer than 6
                                        // bits were left in the first byte.
                                        while (true) {
                                            buffer = headerBits.data;
                                            if (remainingBits <= 8) {
                                                break;
                                            }
                                            buffer[index] = (byte) (value >>> remainingBits - 8);
                                            remainingBits -= 8;
                                            index++;
                                        }
                                        // Places the last remainingBits low bits at the top of the
                                        // final byte and keeps its lower bits; with bitOffset 0, 6
                                        // bits go into the next byte shifted left by 2.
                                        int lastShift = 8 - remainingBits;
                                        buffer[index] = (byte) ((value & (1 << remainingBits) - 1) << lastShift | (buffer[index] &= (1 << lastShift) - 1));
                                        headerBits.skipBits(14);
                                    }
                                }
                                headerBits.reset(headerCopy, headerCopy.length);
                            }
                            // The 60 bits before the channel-index field are skipped; the 6-bit
                            // channel, 4-bit sample-rate and 5-bit bitrate indices follow in that
                            // order.
                            headerBits.skipBits(60);
                            int channelIndex = headerBits.readBits(6);
                            int channelCount = MediaUtil.CHANNEL_COUNTS[channelIndex];
                            int sampleRateIndex = headerBits.readBits(4);
                            int sampleRate = MediaUtil.SAMPLE_RATES[sampleRateIndex];
                            int bitrateIndex = headerBits.readBits(5);
                            int[] bitrates = MediaUtil.BITRATES;
                            // Bitrate indices 29 and above give -1; otherwise the table value is
                            // multiplied by 1000 and halved, so an entry of 768 gives 384000.
                            int averageBitrate = bitrateIndex >= 29 ? -1 : bitrates[bitrateIndex] * 1000 / 2;
                            headerBits.skipBits(10);
                            // A nonzero 2-bit field, read after 10 skipped bits, adds one channel
                            // to the table's count.
                            int totalChannels = channelCount + (headerBits.readBits(2) > 0 ? 1 : 0);
                            FormatBuilder builder = new FormatBuilder();
                            builder.id = formatId;
                            builder.sampleMimeType = "audio/vnd.dts";
                            builder.averageBitrate = averageBitrate;
                            builder.channelCount = totalChannels;
                            builder.sampleRate = sampleRate;
                            builder.drmInitData = null;
                            builder.language = this.language;
                            Format newFormat = this.format = new Format(builder);
                            this.trackOutput.setFormat(newFormat);
                        }
                        byte syncByte = header[0];
                        int frameSize;
                        boolean uses14BitCore;
                        // The 14-bit frame-size field sits at different header positions in each
                        // variant; the stored field is one less than the size used, hence the +1.
                        switch (syncByte) {
                            case -2:
                                frameSize = ((header[4] & 3) << 12 | (header[7] & 0xff) << 4 | (header[6] & 0xf0) >> 4) + 1;
                                uses14BitCore = false;
                                break;
                            case -1:
                                frameSize = ((header[7] & 3) << 12 | (header[6] & 0xff) << 4 | (header[9] & 0x3c) >> 2) + 1;
                                uses14BitCore = true;
                                break;
                            case 31:
                                frameSize = ((header[6] & 3) << 12 | (header[7] & 0xff) << 4 | (header[8] & 0x3c) >> 2) + 1;
                                uses14BitCore = true;
                                break;
                            default:
                                frameSize = ((header[5] & 3) << 12 | (header[6] & 0xff) << 4 | (header[7] & 0xf0) >> 4) + 1;
                                uses14BitCore = false;
                                break;
                        }
                        // The two 14-bit variants scale the size by 16/14, so 1400 becomes 1600.
                        if (uses14BitCore) {
                            frameSize = frameSize * 16 / 14;
                        }
                        this.frameSize = frameSize;
                        int sampleBlocks;
                        // The 7-bit sample-block field is likewise placed per variant and stored
                        // one less, hence the increment below.
                        switch (syncByte) {
                            case -2:
                                sampleBlocks = (header[4] & 0xfc) >> 2 | (header[5] & 1) << 6;
                                break;
                            case -1:
                                sampleBlocks = (header[7] & 0x3c) >> 2 | (header[4] & 7) << 4;
                                break;
                            case 31:
                                sampleBlocks = (header[6] & 0x3c) >> 2 | (header[5] & 7) << 4;
                                break;
                            default:
                                sampleBlocks = (header[5] & 0xfc) >> 2 | (header[4] & 1) << 6;
                                break;
                        }
                        sampleBlocks++;
                        // Duration is blocks × 32 samples over the sample rate in microseconds: 16
                        // blocks at 48000 Hz give 512 samples, 10666 µs after the int cast.
                        frameDurationUs = (int) (sampleBlocks * 32 * 1000000L / this.format.sampleRate);
                        // Rewinding sends all 18 header bytes out ahead of the body, so the
                        // written frame begins with its sync word.
                        headerBuffer.setPosition(0);
                        this.trackOutput.writeBuffer(18, headerBuffer);
                        this.state = 2;
                    }
                    break;
                }
                case 2: {
                    // bytesRead starts at 18 here, so only frameSize minus 18 further bytes are
                    // copied, across as many calls as needed.
                    int bytesToRead = Math.min(data.bytesLeft(), this.frameSize - bytesRead);
                    this.trackOutput.writeBuffer(bytesToRead, data);
                    int read = bytesRead += bytesToRead;
                    int frameSize = this.frameSize;
                    if (read == frameSize) {
                        long sampleTimeUs = this.timeUs;
                        // Only a known time commits the frameSize bytes just written as one
                        // sample; timeUs then moves on by one frame, so frames between PES
                        // timestamps get extrapolated times.
                        if (sampleTimeUs != -9223372036854775807L) {
                            this.trackOutput.writeSample(sampleTimeUs, 1, frameSize, 0, null);
                            this.timeUs += frameDurationUs;
                        }
                        this.state = 0;
                    }
                    break;
                }
                default:
                    Unsupported.throwIllegalState();
                    return;
            }
        }
    }

    @Override
    public final void packetStarted(int flags, long pesTimeUs) {
        // An unknown PES time leaves the running clock alone, so it keeps extrapolating from the
        // last known time.
        if (pesTimeUs != -9223372036854775807L) {
            this.timeUs = pesTimeUs;
        }
    }

    @Override
    public final void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator idGenerator) {
        // The id must be generated before formatId and trackId are read; checkInitialized runs
        // ahead of each read.
        idGenerator.generateNewId();
        idGenerator.checkInitialized();
        formatId = idGenerator.formatId;
        idGenerator.checkInitialized();
        trackOutput = extractorOutput.track(idGenerator.trackId, 1);
    }

    @Override
    public final void packetFinished() {}
}
