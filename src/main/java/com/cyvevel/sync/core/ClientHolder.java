/*
 * Holds a single SessionClient so it can be passed around as one final reference.
 */
package com.cyvevel.sync.core;

/**
 * Wraps one SessionClient, fixed at construction.
 */
public final class ClientHolder {
    public final SessionClient client;

    public ClientHolder(SessionClient sessionClient) {
        this.client = sessionClient;
    }
}
