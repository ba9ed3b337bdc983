/*
 * An unchecked exception with no message and no state.
 */
package com.cyvevel.sync.core;

/** Thrown where a switch over every constant of an enum meets none of them. */
public final class NoWhenBranchException extends RuntimeException {
    public NoWhenBranchException() {
        super();
    }
}
