/*
 * A two-argument callback that returns an Object, used for progress pairs.
 */
package com.cyvevel.sync.core;

/** A callback that takes two values, such as bytes done and bytes in all. */
public interface PairCallback {
    Object apply(Object first, Object second);
}
