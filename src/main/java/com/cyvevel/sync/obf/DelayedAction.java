/*
 * Defers one gallery step to a later turn of the queue it is posted on; every kind other than 0,
 * not just 2, scrolls the grid to its top.
 */
package com.cyvevel.sync.obf;

import com.cyvevel.sync.gallery.GalleryActivity;

/**
 * Kind 0 reloads the media once MediaStore changed, unless the viewer is open by then; kind 2
 * takes the grid back to its top after a mode switch.
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final GalleryActivity activity;

    public DelayedAction(int kind, GalleryActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            // A null viewerLayout means the viewer is closed.
            if (this.activity.viewerLayout == null) {
                this.activity.loadMedia();
            }
            return;
        }
        this.activity.photoList.scrollToPosition(0);
    }
}
