package com.cyvevel.sync.core;

/**
 * Destination for samples and buffer data produced by a packet reader.
 */
public interface ChunkSink {

    /** Registers the output format for subsequent samples. */
    void setFormat(Format format);

    /** Reads source data into the output buffer. */
    int readSource(DataSource source, int length, boolean allowEndOfInput);

    /** Writes raw buffer data. */
    void writeBuffer(int length, ParsableByteArray buffer);

    /** Writes sample metadata and offset. */
    void writeSample(long timeUs, int flags, int size, int offset, SampleMetadata metadata);
}
