package com.cyvevel.sync.core;

/**
 * Wraps one SessionClient, fixed at construction.
 */
public final class Holder {
    public final SessionClient info;

    public Holder(SessionClient sessionClient) {
        this.info = sessionClient;
    }
}
