package com.cyvevel.sync.core;

public final class StreamFormatChunk implements BoxTypeSource {
    public final Format format;

    public StreamFormatChunk(Format format) {
        this.format = format;
    }

    @Override
    public final int getBoxType() {
        // Always returns the same constant, and format is never consulted.
        return 1718776947;
    }
}
