/*
 * Maps one Transformable to another through a single transform method.
 */
package com.cyvevel.sync.core;

public interface Transformer {
  public Transformable transform(Transformable value);
}
