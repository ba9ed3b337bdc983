/*
 * Decoding failure that hands its message, cause and integer error code to the base wrapper.
 */
package com.cyvevel.sync.core;

public final class DecodeException
extends WrapperException {
    public DecodeException(String message, Exception cause, int errorCode) {
        super(message, cause, errorCode);
    }
}
