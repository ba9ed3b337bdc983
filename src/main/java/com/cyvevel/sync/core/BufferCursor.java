/*
 * Positions a cursor over a segmented byte buffer so callers can read or write a segment's backing
 * array directly. seek finds the segment holding a byte offset and records its array and the range
 * from that offset to the segment's limit. For a cursor marked shared, seek first replaces a
 * shared segment with a private copy. close detaches the cursor, and both methods require buffer
 * to be set beforehand.
 */
package com.cyvevel.sync.core;

import java.io.Closeable;
import java.util.Arrays;

public final class BufferCursor implements Closeable {
    public Buffer3 buffer;
    public Segment segment;
    /**
     * Offset, start and end hold -1 while no segment is selected.
     */
    public long offset = -1L;
    public byte[] data;
    public int start = -1;
    public int end = -1;
    public boolean shared;

    @Override
    public final void close() {
        Buffer3 buf = this.buffer;
        // Only an attached cursor may close; closing resets the position fields but leaves shared
        // as it was.
        if (buf != null) {
            this.buffer = null;
            this.segment = null;
            this.offset = -1L;
            this.data = null;
            this.start = -1;
            this.end = -1;
        } else {
            Toaster.illegalState("not attached to a buffer");
        }
    }

    public final int seek(long atOffset) {
        Segment segment = null;
        Buffer3 buf = this.buffer;
        if (buf == null) {
            Toaster.illegalState("not attached to a buffer");
            return 0;
        } else {
            // Valid offsets run from -1 to the buffer size inclusive; anything else falls through
            // to the exception below.
            if (atOffset >= -1L) {
                long bufPos = buf.size;
                if (atOffset <= bufPos) {
                    // The ends -1 and size have no byte to point at, so the cursor drops its
                    // segment and returns -1.
                    if (atOffset != -1L && atOffset != bufPos) {
                        // Walk from the nearest known position: the buffer's head, its end or the current segment
                        segment = buf.head;
                        Segment s = this.segment;
                        long startPos = 0L;
                        if (s != null) {
                            // Start offset of the current segment, for example offset 50, start 20
                            // and pos 10 give 40.
                            long segmentStart = this.offset - (long) (this.start - s.pos);
                            // If the target lies before the current segment, that segment becomes
                            // the end point of a backward walk and the forward walk begins at the
                            // head; otherwise the forward walk begins at it.
                            if (segmentStart > atOffset) {
                                Segment current = s;
                                s = segment;
                                segment = current;
                                bufPos = segmentStart;
                            } else {
                                startPos = segmentStart;
                            }
                        } else {
                            s = segment;
                        }

                        // The walk goes from the closer end point: with size 100, no current
                        // segment and target 30, 70 > 30, so it walks forward from the head.
                        if (bufPos - atOffset > atOffset - startPos) {
                            while (true) {
                                // These getClass calls throw NullPointerException if a link is
                                // null.
                                s.getClass();
                                long nextStart = startPos + (long) (s.limit - s.pos);
                                if (atOffset < nextStart) {
                                    break;
                                }
                                s = s.next;
                                startPos = nextStart;
                            }
                        } else {
                            // Steps back through prev links, subtracting each segment's length
                            // until the running position is at or before the target.
                            while (bufPos > atOffset) {
                                segment.getClass();
                                segment = segment.prev;
                                segment.getClass();
                                bufPos -= (long) (segment.limit - segment.pos);
                            }
                            s = segment;
                            startPos = bufPos;
                        }

                        // A writable cursor must not modify a shared segment, so it works on a private copy
                        if (this.shared) {
                            s.getClass();
                            if (s.shared) {
                                // The copy takes the original's place in the list, and the head's
                                // if needed, so writes through data do not reach the shared array.
                                byte[] dataField = s.data;
                                Segment copy = new Segment(Arrays.copyOf(dataField, dataField.length), s.pos, s.limit, false, true);
                                if (buf.head == s) {
                                    buf.head = copy;
                                }

                                s.push(copy);
                                Segment prev = copy.prev;
                                prev.getClass();
                                prev.pop();
                                s = copy;
                            }
                        }

                        this.segment = s;
                        this.offset = atOffset;
                        s.getClass();
                        this.data = s.data;
                        // start is the target's index inside the segment's array, and the return
                        // value is the count of bytes from there to the segment's limit.
                        this.start = s.pos + (int) (atOffset - startPos);
                        this.end = s.limit;
                        return (int) ((long) this.end - (long) this.start);
                    } else {
                        this.segment = null;
                        this.offset = atOffset;
                        this.data = null;
                        this.start = -1;
                        this.end = -1;
                        return -1;
                    }
                }
            }

            throw new ArrayIndexOutOfBoundsException("offset=" + atOffset + " > size=" + buf.size);
        }
    }
}
