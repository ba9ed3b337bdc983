package com.cyvevel.sync.core;

public final class StreamFormatChunk implements BoxTypeSource {
    public final Format owner;

    public StreamFormatChunk(Format format) {
        this.owner = format;
    }

    @Override
    public final int getBoxType() {
        // Always returns the same constant, and owner is never consulted.
        return 1718776947;
    }
}
