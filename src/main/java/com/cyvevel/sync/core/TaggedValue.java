/*
 * Immutable holder pairing an integer code with a text, exposed as a Tuple.
 */
package com.cyvevel.sync.core;

public final class TaggedValue implements Tuple {
    public final String text;
    public final int code;

    public TaggedValue(int code, String text) {
        super();
        this.text = text;
        this.code = code;
    }
}
