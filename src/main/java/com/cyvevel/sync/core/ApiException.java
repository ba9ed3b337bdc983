/*
 * Describes an API failure by tag, message, retry flag and optional JSON body; a bit mask can drop
 * the cause and the body.
 */
package com.cyvevel.sync.core;

import org.json.JSONObject;

public final class ApiException extends Exception {
    public final String tag;
    public final String message;
    public final boolean retryable;
    public final JSONObject body;

    // Bits set in defaults mark arguments left at their default (null)
    public ApiException(String tag, String message, boolean retryable, JSONObject body, Exception cause, int defaults) {
        // Bit 32 drops the cause and bit 16 drops the body, so defaults of 48 clears both.
        super(message, (defaults & 32) != 0 ? null : cause);
        this.tag = tag;
        this.message = message;
        this.retryable = retryable;
        this.body = (defaults & 16) != 0 ? null : body;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
