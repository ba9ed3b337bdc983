/*
 * One class serving two roles on the main thread: run prunes the image loader's tasks map, and
 * doFrame drains its queued list. doFrame clears frameScheduled first, so a load that finishes
 * during the frame posts a new callback. A queued task is applied only if the tasks map still
 * points its view at it, and its entry is then removed.
 */
package com.cyvevel.sync.obf;

import android.view.Choreographer;
import android.widget.ImageView;

import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.Iterator;
import java.util.Map;

/**
 * Kind 3, after the grid's thumbnails were requested: drops the loads of views that left the
 * grid, so they do not hold up the visible ones. Kind 4, the image loader's frame callback:
 * shows the loads finished since the last frame.
 */
public final class RefreshTask implements Runnable, Choreographer.FrameCallback {
    public final int kind;
    public final GalleryActivity activity;

    public RefreshTask(int kind, GalleryActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ImageLoader loader = this.activity.imageLoader;
        Iterator it = loader.tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            ImageView view = (ImageView) entry.getKey();
            // The viewer's image is kept even when detached. Any other detached view has its load
            // cancelled and its entry removed through the iterator, so the map is not changed
            // behind the loop.
            if (view != this.activity.viewerImage && !view.isAttachedToWindow()) {
                loader.cancelTask((ImageTask) entry.getValue());
                it.remove();
            }
        }
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        ImageLoader loader = this.activity.imageLoader;
        loader.frameScheduled = false;
        for (Object entry : loader.queued) {
            ImageTask task = (ImageTask) entry;
            // Only the view's current load may set its image; an unreadable one leaves it empty.
            if (loader.tasks.get(task.view) == task) {
                loader.tasks.remove(task.view);
                if (task.bitmap != null) {
                    task.view.setImageBitmap(task.bitmap);
                }
                if (task.callback != null) {
                    // Invoked after the image is set, and with null for an unreadable file.
                    task.callback.invoke(task.bitmap);
                }
            }
        }
        // Cleared after the loop, so stale tasks skipped above are discarded as well.
        loader.queued.clear();
    }
}
