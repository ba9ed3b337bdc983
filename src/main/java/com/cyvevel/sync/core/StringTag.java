package com.cyvevel.sync.core;

public final class StringTag implements Tagged {
    public final String value;

    public StringTag(String str) {
        this.value = str;
    }

    /**
     * Every instance returns this same constant, whatever its value.
     */
    @Override
    public final int tag() {
        return 1852994675;
    }
}
