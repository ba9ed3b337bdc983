/*
 * Wraps a string value and reports a fixed constant as its tag.
 */
package com.cyvevel.sync.core;

public final class StringTag implements Tagged {
    public final String value;

    public StringTag(String value) {
        this.value = value;
    }

    @Override
    public final int tag() {
        return 1852994675;
    }
}
