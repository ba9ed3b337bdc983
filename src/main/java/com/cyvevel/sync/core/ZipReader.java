/*
 * Sets up an inflater fed from an in-memory DataBuffer through a BufferReader, exposing the
 * inflated data as source; closing the reader closes that source.
 */
package com.cyvevel.sync.core;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Inflater;

public final class ZipReader implements Closeable {
    public final DataBuffer buffer;
    public final Inflater inflater;
    public final InflatingSource source;
    public final boolean nowrap;

    public ZipReader(boolean nowrap) {
        this.nowrap = nowrap;
        this.buffer = new DataBuffer();
        // Passing true selects raw deflate data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        this.inflater = inflater;
        this.source = new InflatingSource(new BufferReader(this.buffer), inflater);
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }
}
