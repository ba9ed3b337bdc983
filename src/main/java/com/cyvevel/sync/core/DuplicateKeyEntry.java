/*
 * Records a key seen with two values and turns the clash into an exception.
 */
package com.cyvevel.sync.core;

public final class DuplicateKeyEntry {
    public final Object key;
    public final Object firstValue;
    public final Object secondValue;

    public DuplicateKeyEntry(Object key, Object firstValue, Object secondValue) {
        this.key = key;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * Returns rather than throws; key a with values 1 and 2 gives text ending "a=1 and a=2".
     */
    public final IllegalArgumentException buildDuplicateKeyException() {
        return new IllegalArgumentException("Multiple entries with same key: " + key + "=" + firstValue + " and " + key + "=" + secondValue);
    }
}
