package com.cyvevel.sync.core;

/**
 * Wraps one SessionClient, fixed at construction.
 */
public final class Holder {
    public final SessionClient client;

    public Holder(SessionClient sessionClient) {
        this.client = sessionClient;
    }
}
