/*
 * Grid view that asks for focus every time it is attached to a window, after the base class has
 * done its own attach work.
 */
package com.cyvevel.sync.obf;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The photo grid. It takes focus when shown, so a watch's rotating crown scrolls it.
 */
public final class GalleryGrid extends RecyclerView {
    public GalleryGrid(Context context) {
        super(context);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }
}
