/*
 * Mutable boolean box that lets a callback hand a result to a waiting thread.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

public final class FlagState implements Serializable {
  public boolean value;

  @Override
  public final String toString() {
    return String.valueOf(this.value);
  }
}
