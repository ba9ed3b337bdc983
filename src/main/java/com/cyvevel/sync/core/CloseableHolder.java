/*
 * Pairs a long value with a Resource2 source and a kind tag. Closing it hands the source to
 * Closeables.release.
 */
package com.cyvevel.sync.core;

import java.io.Closeable;

public final class CloseableHolder implements Closeable {
    public final int kind;
    public final long value;
    public final Resource2 source;

    public CloseableHolder(long value, Resource2 source, int kind) {
        this.kind = kind;
        this.value = value;
        this.source = source;
    }

    public final long getValue() {
        // Every kind, including 0, reaches the same branch, so the stored value is returned
        // whatever kind holds; getSource works the same way.
        switch (kind) {
            case 0:
            default:
                return value;
        }
    }

    public final Resource2 getSource() {
        switch (kind) {
            case 0:
            default:
                return source;
        }
    }

    @Override
    public final void close() {
        Closeables.release(getSource());
    }
}
