/*
 * Returning true marks the long press as handled, so no further long-press handling runs for the
 * view.
 */
package com.cyvevel.sync.core;

import android.view.View;

/** Consumes a long press on the zoom view, so it does nothing there. */
public final class LongPressHandler implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
