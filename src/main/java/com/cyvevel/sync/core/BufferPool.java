/*
 * Queues input entries by time and turns them into output buffers once the clock reaches them. A
 * caller takes an entry with dequeueInput, fills it and hands it back with releaseBuffer, with at
 * most one entry out at a time. setTime advances the clock, and dequeueOutput drains due entries
 * through the subclass's decodeBuffer, hasOutput and createOutput, in that order. flush returns
 * every queued and pending entry to the free list.
 */
package com.cyvevel.sync.core;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

public abstract class BufferPool implements Decoder {
    /**
     * Free input entries; the constructor creates ten, and entries only circulate between this
     * list, the caller and the queue.
     */
    public final ArrayDeque freeBuffers;
    /**
     * Two output buffers; dequeueOutput returns null while none is free.
     */
    public final ArrayDeque outputBuffers;
    public final PriorityQueue queue;
    public OrderedEntry current;
    public long timeUs;
    public long nextOrder;

    @Override
    public final void setTime(long timeUs) {
         this.timeUs = timeUs;
    }

    @Override
    public final void releaseBuffer(DecoderInputBuffer inputBuffer) {
        Assertions.checkArgument(inputBuffer == this.current);
        OrderedEntry buffer = (OrderedEntry)inputBuffer;
        // An entry carrying the Integer.MIN_VALUE flag is recycled without being queued; any other
        // entry is stamped with the next, increasing sequence number before queuing.
        if (buffer.hasFlag(Integer.MIN_VALUE)) {
            buffer.clear();
            this.freeBuffers.add(buffer);
        } else {
            buffer.sequenceNumber = this.nextOrder++;
            this.queue.add(buffer);
        }

        this.current = null;
    }

    @Override
    public final Object dequeueInput() {
         // Fails if an earlier entry was taken and not yet released.
         Assertions.checkState(this.current == null);
        if (this.freeBuffers.isEmpty()) {
            return null;
        } else {
            OrderedEntry entry = (OrderedEntry)this.freeBuffers.pollFirst();
            this.current = entry;
            return entry;
        }
    }

    @Override
    public void flush() {
         // Sequence numbers restart at zero; the queue is emptied below, so no old numbers remain
         // alongside new ones.
         this.nextOrder = 0L;
        this.timeUs = 0L;

        while(!this.queue.isEmpty()) {
            OrderedEntry entry = (OrderedEntry)this.queue.poll();
            entry.clear();
            this.freeBuffers.add(entry);
        }

        OrderedEntry pending = this.current;
        if (pending != null) {
            pending.clear();
            this.freeBuffers.add(pending);
            this.current = null;
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public DecoderOutputBuffer dequeueOutput() {
         if (this.outputBuffers.isEmpty()) {
            return null;
        } else {
            while(true) {
                // Only a head entry whose time is at or before timeUs is taken: with timeUs 1000,
                // a head at 800 is handled, and a following head at 1200 ends the loop.
                if (!this.queue.isEmpty()) {
                    OrderedEntry next = (OrderedEntry)this.queue.peek();
                    if (next.timeUs <= this.timeUs) {
                        OrderedEntry buffer = (OrderedEntry)this.queue.poll();
                        DecoderOutputBuffer dequeuedBuffer;
                        // An entry with flag 4 passes that flag to an output buffer without being
                        // decoded.
                        if (buffer.hasFlag(4)) {
                            dequeuedBuffer = (DecoderOutputBuffer)this.outputBuffers.pollFirst();
                            dequeuedBuffer.addFlag(4);
                            buffer.clear();
                            this.freeBuffers.add(buffer);
                            return dequeuedBuffer;
                        }

                        this.decodeBuffer(buffer);
                        if (this.hasOutput()) {
                            OutputFrame decoded = this.createOutput();
                            dequeuedBuffer = (DecoderOutputBuffer)this.outputBuffers.pollFirst();
                            // The output takes the input entry's time, and the entry is cleared
                            // and freed in every branch.
                            dequeuedBuffer.setContent(buffer.timeUs, decoded, Long.MAX_VALUE);
                            buffer.clear();
                            this.freeBuffers.add(buffer);
                            return dequeuedBuffer;
                        }

                        // Entries that decode to nothing are recycled, and the loop tries the next
                        // due entry.
                        buffer.clear();
                        this.freeBuffers.add(buffer);
                        continue;
                    }
                }
                return null;
            }
        }
     }

    public abstract void decodeBuffer(OrderedEntry buffer);
    public abstract OutputFrame createOutput();
    public abstract boolean hasOutput();


    public BufferPool() {
         this.freeBuffers = new ArrayDeque();

        for(int i = 0; i < 10; ++i) {
            this.freeBuffers.add(new OrderedEntry(1));
        }

        this.outputBuffers = new ArrayDeque();

        for(int j = 0; j < 2; ++j) {
            // Each output buffer gets an owner that refers back to this pool.
            SyncCallback owner = new SyncCallback(1, this);
            DecoderOutputBuffer output = new DecoderOutputBuffer();
            output.owner = owner;
            this.outputBuffers.add(output);
        }

        this.queue = new PriorityQueue();
    }
}
