/*
 * A checked exception built from a message and a cause together.
 */
package com.cyvevel.sync.core;

public final class SyncException extends Exception {
    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
