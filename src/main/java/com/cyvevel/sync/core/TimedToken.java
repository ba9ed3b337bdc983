/*
 * Immutable pair of a generation number and a timestamp.
 */
package com.cyvevel.sync.core;

public final class TimedToken {
    public final int generation;
    public final long timestamp;

    public TimedToken(int generation, long timestamp) {
        this.generation = generation;
        this.timestamp = timestamp;
    }
}
