/*
 * Gives the grid layout the width of each cell from the view type the activity's photo adapter
 * reports for that position.
 */
package com.cyvevel.sync.obf;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cyvevel.sync.gallery.GalleryActivity;

/**
 * The grid has 6 spans: a photo takes 2 (three to a row), an album 3 (two to a row).
 */
public final class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final GalleryActivity activity;

    public SpanSizeLookup(GalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getSpanSize(int position) {
        // View type 1 takes 2 spans; every other type takes 3.
        return this.activity.photoAdapter.getItemViewType(position) == 1 ? 2 : 3;
    }
}
