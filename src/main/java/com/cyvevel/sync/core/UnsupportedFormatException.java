/*
 * Checked exception naming an input format that has no handler.
 */
package com.cyvevel.sync.core;

public final class UnsupportedFormatException extends Exception {
  public UnsupportedFormatException(InputFormat inputFormat) {
    super("Unhandled input format: " + inputFormat);
  }
}
