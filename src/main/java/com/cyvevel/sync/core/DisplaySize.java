/*
 * Four fixed display sizes, each holding the key stored in settings, the label shown and a text
 * scale factor. For example, LARGE turns 10 sp into 12 sp, and entries lists them from SMALL to
 * EXTRA_LARGE.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The display sizes offered in settings. The key is what "display_size" in "sync_file_settings"
 * stores; text sizes are multiplied by scale.
 */
public enum DisplaySize {
    SMALL("small", "\u5c0f", 0.9F),
    STANDARD("standard", "\u6807\u51c6", 1.0F),
    LARGE("large", "\u5927", 1.2F),
    EXTRA_LARGE("extra_large", "\u7279\u5927", 1.4F);

    /**
     * The list is built once at class initialisation, in declaration order, and cannot be changed.
     */
    public static final List entries = Collections.unmodifiableList(Arrays.asList(values()));
    public final String key;
    public final String label;
    public final float scale;

    DisplaySize(String key, String label, float scale) {
        this.key = key;
        this.label = label;
        this.scale = scale;
    }
}
