/*
 * A Timeout that never expires: both setters return this unchanged and throwIfReached never
 * throws.
 */
package com.cyvevel.sync.core;

import java.util.concurrent.TimeUnit;

/**
 * 不执行 不超时
 */
public final class NoOpTimeout extends Timeout {
    @Override
    public final Timeout timeout(long duration) {
        return this;
    }

    @Override
    public final void throwIfReached() {
    }

    @Override
    public final Timeout deadline(long duration, TimeUnit unit) {
        // getClass() makes a null unit fail with NullPointerException.
        unit.getClass();
        return this;
    }
}
