/*
 * Holds a callback, an insertion-ordered listener set and two volatile fields. The class has no
 * methods, so every use goes through its public fields.
 */
package com.cyvevel.sync.core;

import java.util.LinkedHashSet;

/**
 * released and flags are volatile so other threads see writes without locking. The LinkedHashSet
 * keeps insertion order.
 */
public final class ListenerSet {

    public volatile boolean released;
    public volatile int flags;
    public final Callback callback;
    public final LinkedHashSet listeners;

    public ListenerSet(Callback callback) {
        this.callback = callback;
        this.listeners = new LinkedHashSet();
    }
}
