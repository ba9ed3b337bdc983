package com.cyvevel.sync.core;

import java.io.IOException;

/** A backend response that could not be read: its HTTP status, error tag and whether a retry may help. */
public final class ResponseException extends IOException {
    public final int status;
    public final String tag;
    public final boolean retryable;

    public ResponseException(int status, String tag, String message, boolean retryable) {
        super(message);
        this.status = status;
        this.tag = tag;
        this.retryable = retryable;
    }
}
