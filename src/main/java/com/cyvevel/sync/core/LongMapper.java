/*
 * Functional interface that maps one long to another.
 */
package com.cyvevel.sync.core;

public interface LongMapper {
    long map(long x);
}
