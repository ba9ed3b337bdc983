package com.cyvevel.sync.obf;

public final class BufferSegment {

    public final byte[] data;
    public boolean shared;
    public final boolean owner;
    public BufferSegment next;
    public BufferSegment prev;
    public int pos;
    public int limit;

    public BufferSegment(byte[] bArr, int i, int i2, boolean z, boolean z2) {
        this.data = bArr;
        this.pos = i;
        this.limit = i2;
        this.shared = z;
        this.owner = z2;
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
     * Moves i bytes from this segment's pos into sink after sink's limit, advancing both counters.
     */
    public final void writeTo(BufferSegment sink, int i) {
        sink.getClass();
        if (!sink.owner) {
            Toaster.fail("only owner can write");
            return;
        }
        int i2 = sink.limit;
        int i3 = i2 + i;
        // If the bytes do not fit past limit, sink's unread bytes are shifted to index 0 first.
        // This is allowed only when sink is unshared and unread plus new bytes fit in 8192.
        // Example: pos 3000, limit 8000, i 1000 gives 9000, which is over 8192, while 5000 + 1000
        // fits, so the shift happens.
        if (i3 > 8192) {
            if (sink.shared) {
                Unsupported.throwIllegalArgument();
                return;
            }
            int i4 = sink.pos;
            if (i3 - i4 > 8192) {
                Unsupported.throwIllegalArgument();
                return;
            }
            byte[] bArr = sink.data;
            ByteArrays.arraycopyWithin(bArr, bArr, 0, i4, i2, 2);
            sink.limit -= sink.pos;
            sink.pos = 0;
        }
        byte[] bArr2 = sink.data;
        int i5 = sink.limit;
        int i6 = this.pos;
        ByteArrays.arraycopyInto(this.data, bArr2, i5, i6, i6 + i);
        sink.limit += i;
        this.pos += i;
    }

    public BufferSegment() {
        this.data = new byte[8192];
        this.owner = true;
        this.shared = false;
    }
}
