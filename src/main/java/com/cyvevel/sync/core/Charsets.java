/*
 * Holds the one Charset the app uses for text, so encoders and decoders share the same instance.
 */
package com.cyvevel.sync.core;

import java.nio.charset.Charset;

/** The character set of every text the app encodes or decodes. */
public final class Charsets {
    /**
     * Charset.forName cannot fail for UTF-8, which every Java platform must support.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    /** What texts are encoded with when no set is named: UTF-8. */
    public static final Charset DEFAULT = UTF_8;

    private Charsets() {}
}
