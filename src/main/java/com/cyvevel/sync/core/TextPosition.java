/*
 * Serializable, so a position can travel as an Intent extra or in saved state; both fields are
 * final.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;

/** A place in a text document: the zero-based page and the scroll offset within it. */
public final class TextPosition implements Serializable {
    public final int page;
    public final int offset;

    public TextPosition(int page, int offset) {
        this.page = page;
        this.offset = offset;
    }
}
