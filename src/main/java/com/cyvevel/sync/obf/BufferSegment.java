package com.cyvevel.sync.obf;

public final class BufferSegment {

    public final byte[] data;
    public boolean shared;
    public final boolean owner;
    public BufferSegment next;
    public BufferSegment prev;
    public int pos;
    public int limit;

    public BufferSegment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    /**
     * Unlinks this segment from a circular doubly linked list. It returns the successor, or null
     * when this was the only segment. Requires prev and next to be set.
     */
    public final BufferSegment remove() {
        BufferSegment result = this.next;
        if (result == this) {
            result = null;
        }
        BufferSegment prevSegment = this.prev;
        prevSegment.getClass();
        prevSegment.next = this.next;
        BufferSegment nextSegment = this.next;
        nextSegment.getClass();
        nextSegment.prev = this.prev;
        this.next = null;
        this.prev = null;
        return result;
    }

    /**
     * This segment must already be linked, because next is dereferenced.
     */
    public final void insertAfter(BufferSegment segment) {
        segment.getClass();
        segment.prev = this;
        segment.next = this.next;
        BufferSegment nextSegment = this.next;
        nextSegment.getClass();
        nextSegment.prev = segment;
        this.next = segment;
    }

    /**
     * Both segments end up marked shared and view the same bytes. The copy is not an owner, so it
     * can never be written into.
     */
    public final BufferSegment sharedCopy() {
        this.shared = true;
        return new BufferSegment(this.data, this.pos, this.limit, true, false);
    }

    /**
     * Moves byteCount bytes from this segment's pos into sink after sink's limit, advancing both counters.
     */
    public final void writeTo(BufferSegment sink, int byteCount) {
        sink.getClass();
        if (!sink.owner) {
            Toaster.fail("only owner can write");
            return;
        }
        int oldLimit = sink.limit;
        int newLimit = oldLimit + byteCount;
        // If the bytes do not fit past limit, sink's unread bytes are shifted to index 0 first.
        // This is allowed only when sink is unshared and unread plus new bytes fit in 8192.
        // Example: pos 3000, limit 8000, byteCount 1000 gives 9000, which is over 8192, while 5000 + 1000
        // fits, so the shift happens.
        if (newLimit > 8192) {
            if (sink.shared) {
                Unsupported.throwIllegalArgument();
                return;
            }
            int sinkPos = sink.pos;
            if (newLimit - sinkPos > 8192) {
                Unsupported.throwIllegalArgument();
                return;
            }
            byte[] sinkData = sink.data;
            ByteArrays.arraycopyWithin(sinkData, sinkData, 0, sinkPos, oldLimit, 2);
            sink.limit -= sink.pos;
            sink.pos = 0;
        }
        byte[] sinkData = sink.data;
        int sinkLimit = sink.limit;
        int readPos = this.pos;
        ByteArrays.arraycopyInto(this.data, sinkData, sinkLimit, readPos, readPos + byteCount);
        sink.limit += byteCount;
        this.pos += byteCount;
    }

    public BufferSegment() {
        this.data = new byte[8192];
        this.owner = true;
        this.shared = false;
    }
}
