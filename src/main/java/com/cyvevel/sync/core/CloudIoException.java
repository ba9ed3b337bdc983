/*
 * IOException subtype that adds no fields or behaviour of its own.
 */
package com.cyvevel.sync.core;

import java.io.IOException;

public final class CloudIoException extends IOException {
}
