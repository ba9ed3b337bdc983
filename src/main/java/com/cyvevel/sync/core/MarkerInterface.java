/*
 * Declares an empty interface that adds no methods to its implementers.
 */
package com.cyvevel.sync.core;

public interface MarkerInterface {}
