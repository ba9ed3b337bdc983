/*
 * A checked exception that carries a message and the cause of the failed check.
 */
package com.cyvevel.sync.core;

/** Thrown when the native release protection cannot vouch for a value. */
public final class ProtectionException extends Exception {
    public ProtectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
