package com.cyvevel.sync.core;

/**
 * Predicate over arbitrary values; returns true when obj passes.
 */
public interface ValueFilter {
  boolean apply(Object obj);
}
