/*
 * Pairs a MediaCodec with a HandlerThread and a OneShotGate so that flush can post message 2 to
 * the handler and block the caller until the gate is signaled. It also keeps a static pool of
 * CryptoSampleInfo objects that every instance shares. flush does nothing unless pendingFlush is
 * set, and handler must be assigned before it runs; the getClass() calls turn a null handler into
 * a NullPointerException.
 */
package com.cyvevel.sync.core;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

public final class AsyncCodecWrapper {
    public static final ArrayDeque pool;
    public static final Object poolLock;
    public final MediaCodec codec;
    public final HandlerThread thread;
    public final OneShotGate condition;
    public final AtomicReference pendingError;
    public CodecHandler handler;
    public boolean pendingFlush;

    public AsyncCodecWrapper(MediaCodec codec, HandlerThread thread) {
        this.codec = codec;
        this.thread = thread;
        this.condition = new OneShotGate();
        this.pendingError = new AtomicReference();
    }

    /**
     * Reuses the front entry of the pool, or creates a new CryptoSampleInfo when the pool is
     * empty. The emptiness check and the removal hold the deque's lock together, so two threads
     * never take the same entry.
     */
    public static CryptoSampleInfo obtain() {
        Object bufferInfo;
        ArrayDeque arrayDeque = pool;
        synchronized (arrayDeque) {
            if (arrayDeque.isEmpty()) {
                bufferInfo = new CryptoSampleInfo();
            } else {
                bufferInfo = arrayDeque.removeFirst();
            }
            return (CryptoSampleInfo) bufferInfo;
        }
    }

    public final void flush() {
        if (this.pendingFlush) {
            try {
                Handler handler = this.handler;
                handler.getClass();
                // Queued messages are dropped and the gate is reset before message 2 is sent, so
                // the wait below ends on a signal that follows this message rather than one left
                // over from earlier work.
                handler.removeCallbacksAndMessages(null);
                this.condition.reset();
                Handler handler2 = this.handler;
                handler2.getClass();
                handler2.obtainMessage(2).sendToTarget();
                // Block until the handler thread has processed the flush message.
                OneShotGate condition = this.condition;
                synchronized (condition) {
                    while (!condition.signaled) {
                        condition.wait();
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is rethrown as an
                // unchecked IllegalStateException.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    static {
        pool = new ArrayDeque();
        poolLock = new Object();
    }
}
