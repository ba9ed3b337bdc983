package com.cyvevel.sync.core;

/**
 * The outcome of a call handed to a callback: value is the answer, or a Failure carrying the
 * exception.
 */
public final class ResultValue {
    public final Object value;

    public ResultValue(Object value) {
        this.value = value;
    }

    /** The exception of a failed outcome, or null when value is an answer. */
    public static Throwable exceptionOf(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).cause;
        }
        return null;
    }
}
