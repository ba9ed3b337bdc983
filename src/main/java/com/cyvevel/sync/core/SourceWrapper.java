/*
 * Byte source with two modes chosen by kind. With kind 0 it wraps another SourceWrapper, and each
 * read and close of that upstream runs between enter() and exit() of the WatchdogTimeout in
 * primary. When exit() reports true, the watchdog's timeout exception is thrown. With any other
 * kind it reads straight from the InputStream in primary, checks the Timeout in secondary first
 * and fills the sink buffer's tail segment. Checked exceptions leave the undeclared interface
 * methods through sneakyThrow.
 */
package com.cyvevel.sync.core;

import java.io.IOException;
import java.io.InputStream;

public final class SourceWrapper
implements ByteSource {
    /**
     * 0 selects the watchdog mode and any other value selects the InputStream mode; the mode
     * decides how primary and secondary are cast.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public SourceWrapper(int kind, Object primary, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final Timeout timeout() {
        // Kind 0 reports the watchdog itself as its timeout, and other kinds report the Timeout
        // stored in secondary.
        switch (this.kind) {
            default: {
                return (Timeout)this.secondary;
            }
            case 0: 
        }
        return (WatchdogTimeout)this.primary;
    }

    @Override
    public final void close() {
        try {
            switch (this.kind) {
                default: {
                    ((InputStream)this.primary).close();
                    return;
                }
                case 0: 
            }
            WatchdogTimeout watchdog = (WatchdogTimeout)this.primary;
            SourceWrapper upstream = (SourceWrapper)this.secondary;
            // Closing upstream is bracketed by enter() and exit() so the watchdog can time out a
            // blocked close.
            watchdog.enter();
            try {
                try {
                    // Lets the IOException handler compile, as close() declares no checked exceptions.
                    if (false) {
                        throw (IOException)null;
                    }
                    upstream.close();
                }
                catch (IOException ioException) {
                    // If exit() reports true while an IOException is in flight, a timeout
                    // exception wrapping that cause replaces it.
                    throw watchdog.exit() ? watchdog.timeoutException(ioException) : ioException;
                }
            }
            catch (Throwable throwable) {
                watchdog.exit();
                throw throwable;
            }
            // Even a close that finished normally fails with a timeout exception when exit()
            // reports true.
            if (watchdog.exit()) {
                throw watchdog.timeoutException(null);
            }
        }
        catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public final long read(Buffer3 sink, long byteCount) {
        try {
            switch (this.kind) {
                case 0: {
                    WatchdogTimeout watchdog = (WatchdogTimeout)this.primary;
                    SourceWrapper upstream = (SourceWrapper)this.secondary;
                    watchdog.enter();
                    long bytesRead;
                    try {
                        try {
                            // Lets the IOException handler compile, as read() declares no checked exceptions.
                            if (false) {
                                throw (IOException)null;
                            }
                            bytesRead = upstream.read(sink, 8192L);
                        }
                        catch (IOException ioException) {
                            throw watchdog.exit() ? watchdog.timeoutException(ioException) : ioException;
                        }
                    }
                    catch (Throwable throwable) {
                        watchdog.exit();
                        throw throwable;
                    }
                    if (watchdog.exit()) {
                        throw watchdog.timeoutException(null);
                    }
                    return bytesRead;
                }
                default: 
            }
            try {
                long result;
                ((Timeout)this.secondary).throwIfReached();
                BufferSegment segment = sink.writableSegment(1);
                // Reads at most the free space left in the 8192-byte segment; with limit 3000 the
                // stream is asked for up to 5192 bytes.
                int toRead = (int)Math.min(8192L, 8192 - segment.limit);
                int count = ((InputStream)this.primary).read(segment.data, segment.limit, toRead);
                if (count == -1) {
                    result = -1L;
                    // At end of stream, an empty segment is unlinked from the sink and recycled,
                    // while a segment that still holds unread bytes stays in place.
                    if (segment.pos != segment.limit) return result;
                    sink.head = segment.pop();
                    SegmentRecycler.recycle(segment);
                    return result;
                }
                // The segment limit and the sink's total size advance together, so the buffer's
                // byte count stays consistent.
                segment.limit += count;
                result = count;
                long size = sink.size;
                sink.size = size + result;
                return result;
            }
            catch (AssertionError assertionError) {
                // AssertionErrors that isAndroidSocketError recognises become IOException, and all
                // others are rethrown unchanged.
                if (Assertions.isAndroidSocketError(assertionError)) {
                    throw new IOException(assertionError);
                }
                throw assertionError;
            }
        }
        catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final String toString() {
        switch (this.kind) {
            default: {
                return "source(" + this.primary + ")";
            }
            case 0: 
        }
        return "AsyncTimeout.source(" + this.secondary + ")";
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
