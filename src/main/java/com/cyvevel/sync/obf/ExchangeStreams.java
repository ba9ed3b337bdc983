/*
 * Bundles a buffered input and output with the ConnectionExchange they belong to. Both streams
 * must be non-null, and close only calls the owner's release with true, true and null instead of
 * closing either stream directly.
 */
package com.cyvevel.sync.obf;

import java.io.Closeable;
import java.util.Objects;

public final class ExchangeStreams implements Closeable {

    public final ConnectionExchange owner;

    public final BufferedInput resource;
    public final BufferedOutput sink;

    public ExchangeStreams(BufferedInput resource, BufferedOutput sink, ConnectionExchange owner) {
        this.owner = owner;
        Objects.requireNonNull(resource);
        Objects.requireNonNull(sink);
        this.resource = resource;
        this.sink = sink;
    }

    @Override
    public final void close() {
        this.owner.release(true, true, null);
    }
}
