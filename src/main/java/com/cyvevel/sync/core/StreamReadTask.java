/*
 * Loads everything a data spec points to into a growing byte array. readAll resets the reader's
 * byte count, opens the spec and reads until the reader returns -1, taking each write offset from
 * the reader's bytesRead. The reader is closed even on failure, and close errors are ignored.
 */
package com.cyvevel.sync.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class StreamReadTask implements Loadable{
    public byte[] buffer;

    public final DataSpec source;
    public final DataSource reader;

	public StreamReadTask(DataSpec dataSpec,UpstreamSource upstream) {
        LoadIdSource.counter.getAndIncrement();
        this.source = dataSpec;
        this.reader = new DataSource(upstream);
	}
    @Override
    public final void cancel() {
    }
    @Override
	public final void readAll()
			throws ParserException, WrapperException, UnsupportedEncodingException {
        int result = 0;
        // Resetting bytesRead makes a repeated call write from offset 0 into the existing buffer.
        this.reader.bytesRead = 0;
        try {
            this.reader.open(this.source);
            // Read until end of stream, doubling the buffer whenever it is full.
            while (result != -1) {
                int writeOffset = (int) this.reader.bytesRead;
                if (this.buffer == null) {
                    this.buffer = new byte[1024];
                } else if (writeOffset == this.buffer.length) {
                    this.buffer = Arrays.copyOf(this.buffer, this.buffer.length * 2);
                }
                result = this.reader.read(this.buffer, writeOffset, this.buffer.length - writeOffset);
            }
        } finally {
            try {
                this.reader.close();
            } catch (IOException ignored) {
            }
        }
	}
}
