/*
 * Final WrapperException subclass that passes the wrapped exception and an int type to its parent.
 */
package com.cyvevel.sync.core;

public final class TypedWrapperException extends WrapperException {
    public TypedWrapperException(Exception exception, int type) {
        super(exception, type);
    }
}
