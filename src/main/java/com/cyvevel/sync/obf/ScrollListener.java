/*
 * Ties the gallery grid's scroll state to the activity's image loader: loading pauses while a
 * fling coasts and the visible thumbnails are requested once scrolling stops.
 */
package com.cyvevel.sync.obf;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevel.sync.gallery.GalleryActivity;

/**
 * While the grid flings, thumbnails that are not cached wait; when it stops, the visible ones
 * load.
 */
public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final int kind;
    public final GalleryActivity activity;

    public ScrollListener(int kind, GalleryActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Recomputed on every state change, so a finger drag, which is neither settling nor idle,
        // lets loading run again.
        this.activity.imageLoader.paused = newState == RecyclerView.SCROLL_STATE_SETTLING;
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            GalleryActivity.loadVisibleThumbnails(this.activity);
        }
    }
}
