/*
 * IOException that carries an integer code next to its message, kept in the public final code
 * field.
 */
package com.cyvevel.sync.core;

import java.io.IOException;

public final class ApiCodeException extends IOException {

    public final int code;

    public ApiCodeException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
