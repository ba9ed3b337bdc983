/*
 * ContentObserver whose callbacks run on the handler it is given. It does not read what changed:
 * it only sets the reload flag and calls the activity's static loadVisibleThumbnails.
 */
package com.cyvevel.sync.obf;

import android.database.ContentObserver;
import android.os.Handler;

import com.cyvevel.sync.gallery.GalleryActivity;

/**
 * Marks the media for reloading when MediaStore changes; loadVisibleThumbnails schedules the
 * reload.
 */
public final class MediaObserver extends ContentObserver {
    public final GalleryActivity activity;

    public MediaObserver(GalleryActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // The flag is set first, so the call that follows sees it.
        this.activity.needsReload = true;
        GalleryActivity.loadVisibleThumbnails(this.activity);
    }
}
