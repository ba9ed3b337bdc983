/*
 * Wraps a Format so it can be handled as a BoxTypeSource; the box type it reports is fixed, and
 * the format is only carried along.
 */
package com.cyvevel.sync.core;

public final class StreamFormatChunk implements BoxTypeSource {
    public final Format format;

    public StreamFormatChunk(Format format) {
        this.format = format;
    }

    @Override
    public final int getBoxType() {
        // The FourCC 'strf' (0x66727473), whatever the format.
        return 1718776947;
    }
}
