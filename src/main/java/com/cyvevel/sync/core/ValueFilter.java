package com.cyvevel.sync.core;

/**
 * Predicate over arbitrary values; returns true when value passes.
 */
public interface ValueFilter {
  boolean apply(Object value);
}
