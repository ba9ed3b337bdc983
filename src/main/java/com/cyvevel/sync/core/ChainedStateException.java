/*
 * An IllegalStateException whose cause is a settable field, not the cause chained through
 * Throwable. getCause returns that field, and for kinds other than 0 and 1 it casts the field to
 * IOException.
 */
package com.cyvevel.sync.core;

import java.io.IOException;

public final class ChainedStateException extends IllegalStateException {
    public final int kind;
    public Exception cause;

    public ChainedStateException(int kind, String message) {
        super(message);
        this.kind = kind;
    }

    @Override // java.lang.Throwable
    public final Throwable getCause() {
        switch (this.kind) {
            case 0:
                return this.cause;
            case 1:
                return this.cause;
            default:
                return (IOException) this.cause;
        }
    }
}
