/*
 * Decodes subtitles on a separate thread, using pools of two input buffers and two output buffers.
 * The caller takes an input buffer with dequeueInputBuffer, fills it, hands it back with
 * queueInputBuffer, and later collects results with dequeueOutputBuffer. On the worker side,
 * decode() waits until an input is queued and an output buffer is free, then decodes one of each.
 * The queues, counts and flags are shared across threads and touched under lock. A stored decode
 * failure is rethrown by the next queue or dequeue call, and flush returns inputs to the pool and
 * releases queued outputs.
 */
package com.cyvevel.sync.core;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public abstract class SimpleDecoder implements SubtitleDecoder, Decoder {

    private static final int INITIAL_INPUT_BUFFER_COUNT = 2;
    private static final int INITIAL_OUTPUT_BUFFER_COUNT = 2;

    public final Object lock;
    public final ArrayDeque<DecoderInputBuffer> queuedInputBuffers;
    public final ArrayDeque<DecoderOutputBuffer> queuedOutputBuffers;
    /**
     * Used as a stack: only the first availableInputBufferCount slots hold free buffers, popped
     * and pushed at that index.
     */
    public final DecoderInputBuffer[] availableInputBuffers;
    public final DecoderOutputBuffer[] availableOutputBuffers;
    public final DecodeThread decodeThread;

    public int availableInputBufferCount;
    public int availableOutputBufferCount;
    /**
     * The buffer currently lent out by dequeueInputBuffer, or null; at most one is out at a time.
     */
    public DecoderInputBuffer inputBuffer;
    /**
     * Written by the worker when decoding fails; queueInputBuffer and both dequeue methods rethrow
     * it.
     */
    public DecodeException decodeException;
    /**
     * Set by flush; the next decode step passes it on as reset, and a flush during decoding makes
     * that step drop its output.
     */
    public boolean flushed;
    public boolean released;

    public SimpleDecoder() {
        lock = new Object();
        queuedInputBuffers = new ArrayDeque<>();
        queuedOutputBuffers = new ArrayDeque<>();
        availableInputBuffers = new SubtitleInputBuffer[INITIAL_INPUT_BUFFER_COUNT];
        availableInputBufferCount = INITIAL_INPUT_BUFFER_COUNT;
        for (int i = 0; i < availableInputBufferCount; i++) {
            availableInputBuffers[i] = new SubtitleInputBuffer(1);
        }
        availableOutputBuffers = new PooledOutputBuffer[INITIAL_OUTPUT_BUFFER_COUNT];
        availableOutputBufferCount = INITIAL_OUTPUT_BUFFER_COUNT;
        for (int i = 0; i < availableOutputBufferCount; i++) {
            availableOutputBuffers[i] = new PooledOutputBuffer(this, 2);
        }
        decodeThread = new DecodeThread(this);
        decodeThread.start();
        // Confirms that no input buffer has been handed out before each one is given 1024 bytes of
        // space.
        Asserts.assertState(availableInputBufferCount == availableInputBuffers.length);
        for (DecoderInputBuffer inputBuffer : availableInputBuffers) {
            inputBuffer.ensureSpaceForWrite(/* length= */ 1024);
        }
    }

    @Override
    public final void release() {
        // Setting released and notifying under lock makes a waiting decode() return false; join
        // then waits for the decode thread to finish.
        synchronized (lock) {
            released = true;
            lock.notify();
        }
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // Currently we don't propagate the interruption, so ensure the interrupt flag is set.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void setPositionUs(long positionUs) {
        // Do nothing.
    }

    @Override
    public final void queueInputBuffer(SubtitleInputBuffer inputBuffer) {
        try {
            synchronized (lock) {
                DecodeException localDecodeException = decodeException;
                if (localDecodeException != null) {
                    throw localDecodeException;
                }
                // Only the buffer last handed out by dequeueInputBuffer may be queued.
                Asserts.assertArgument(inputBuffer == this.inputBuffer);
                queuedInputBuffers.addLast(inputBuffer);
                // Notifies only when the worker could proceed, meaning a free output buffer also
                // exists.
                if (!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0) {
                    lock.notify();
                }
                this.inputBuffer = null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object dequeueOutputBuffer() {
        try {
            synchronized (lock) {
                DecodeException localDecodeException = decodeException;
                if (localDecodeException != null) {
                    throw localDecodeException;
                }
                // Returns the oldest decoded buffer, or null if none is ready; it never waits.
                if (!queuedOutputBuffers.isEmpty()) {
                    return queuedOutputBuffers.removeFirst();
                }
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object dequeueInputBuffer() {
        try {
            DecoderInputBuffer inputBuffer;
            synchronized (lock) {
                DecodeException localDecodeException = decodeException;
                if (localDecodeException != null) {
                    throw localDecodeException;
                }
                // A second dequeue before the first buffer is queued fails here.
                Asserts.assertState(this.inputBuffer == null);
                // With a count of 2, slot 1 is returned and the count becomes 1; null means every
                // input is in use.
                inputBuffer =
                    (availableInputBufferCount == 0)
                        ? null
                        : availableInputBuffers[--availableInputBufferCount];
                this.inputBuffer = inputBuffer;
            }
            return inputBuffer;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void flush() {
        synchronized (lock) {
            flushed = true;
            // The lent buffer is reclaimed too, so the caller must dequeue a fresh one after a
            // flush.
            if (inputBuffer != null) {
                inputBuffer.clear();
                availableInputBuffers[availableInputBufferCount++] = inputBuffer;
                inputBuffer = null;
            }
            // Flush the input buffer queue.
            while (!queuedInputBuffers.isEmpty()) {
                DecoderInputBuffer toFlushInputBuffer = queuedInputBuffers.removeFirst();
                toFlushInputBuffer.clear();
                availableInputBuffers[availableInputBufferCount++] = toFlushInputBuffer;
            }
            // Flush the output buffer queue.
            while (!queuedOutputBuffers.isEmpty()) {
                // Pending outputs are released rather than handed to the caller.
                queuedOutputBuffers.removeFirst().release();
            }
        }
    }

    public final DecodeException decodeBuffer(
            DecoderInputBuffer inputBuffer, DecoderOutputBuffer outputBuffer, boolean reset) {
        SubtitleInputBuffer subtitleInputBuffer = (SubtitleInputBuffer) inputBuffer;
        PooledOutputBuffer subtitleOutputBuffer = (PooledOutputBuffer) outputBuffer;
        try {
            ByteBuffer inputData = subtitleInputBuffer.data;
            byte[] dataArray = inputData.array();
            // The limit bounds the length so only written bytes are decoded; array() requires an
            // array-backed buffer.
            Subtitle subtitle = decode(inputData.limit(), reset, dataArray);
            subtitleOutputBuffer.setContent(subtitleInputBuffer.timeUs, subtitle, subtitleInputBuffer.subsampleOffsetUs);
            // Clear the decode-only flag.
            subtitleOutputBuffer.flags &= 0x7fffffff;
            return null;
        } catch (DecodeException e) {
            // Failures are returned, not thrown, so decode() can store them under lock.
            return e;
        }
    }

    public final boolean decode() throws InterruptedException {
        DecoderInputBuffer inputBuffer;
        DecoderOutputBuffer outputBuffer;
        boolean resetDecoder;
        // Wait until we have an input buffer to decode, and an output buffer to decode into.
        synchronized (lock) {
            // A loop rather than a single wait, so a wakeup before both an input and an output
            // exist waits again; released ends the wait.
            while (!released && !(!queuedInputBuffers.isEmpty() && availableOutputBufferCount > 0)) {
                lock.wait();
            }
            if (released) {
                return false;
            }
            inputBuffer = queuedInputBuffers.removeFirst();
            outputBuffer = availableOutputBuffers[--availableOutputBufferCount];
            // Reading and clearing flushed in one locked step means only the next decode after a
            // flush gets reset true.
            resetDecoder = flushed;
            flushed = false;
        }

        // An input carrying flag 4 is not decoded; the flag is only passed on to the output.
        if (inputBuffer.hasFlag(4)) {
            outputBuffer.addFlag(4);
        } else {
            if (inputBuffer.hasFlag(Integer.MIN_VALUE)) {
                outputBuffer.addFlag(Integer.MIN_VALUE);
            }
            if (inputBuffer.hasFlag(134217728)) {
                outputBuffer.addFlag(134217728);
            }
            // Decode to the output buffer.
            DecodeException exception;
            try {
                // Runtime errors and OutOfMemoryError from the subclass's decode are wrapped, so
                // any failure becomes a stored DecodeException.
                exception = decodeBuffer(inputBuffer, outputBuffer, resetDecoder);
            } catch (RuntimeException e) {
                exception = new DecodeException("Unexpected decode error", e);
            } catch (OutOfMemoryError e) {
                exception = new DecodeException("Unexpected decode error", e);
            }
            // Set the decode exception if decoding failed.
            if (exception != null) {
                synchronized (lock) {
                    decodeException = exception;
                }
                // The stored error reaches the caller on its next queue or dequeue call.
                return false;
            }
        }

        synchronized (lock) {
            // If flush ran while decoding happened outside the lock, this output is stale and is
            // released instead of queued.
            if (flushed) {
                outputBuffer.release();
            } else if (outputBuffer.hasFlag(Integer.MIN_VALUE)) {
                outputBuffer.release();
            } else {
                queuedOutputBuffers.addLast(outputBuffer);
            }
            // The input is cleared and pushed back on the free stack, ready for the caller's next
            // dequeueInputBuffer.
            inputBuffer.clear();
            availableInputBuffers[availableInputBufferCount++] = inputBuffer;
        }

        return true;
    }

    /**
     * Decodes {@code length} bytes of {@code data} into a subtitle.
     *
     * @param length The number of bytes to decode.
     * @param reset Whether the decoder must be reset before decoding.
     * @param data The bytes to decode.
     * @return The decoded subtitle.
     */
    public abstract Subtitle decode(int length, boolean reset, byte[] data) throws DecodeException;

    /**
     * The unchecked generic cast lets a checked DecodeException escape methods that declare no
     * checked exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
