/*
 * Main-thread coordinator for image decodes. load first checks the view's running task and the
 * bitmap cache, then submits an ImageTask to a single background thread. The task posts itself
 * back to the main handler and joins the queued list, and one Choreographer frame callback (a
 * RefreshTask) applies every queued result in a single pass. The tasks map, keyed by view, decides
 * which result may still touch a view; cancel and cancelTask mark a task cancelled, stop it if it
 * has not started, and drop it from the queue.
 */
package com.cyvevel.sync.obf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Choreographer;
import android.widget.ImageView;

import com.cyvevel.sync.core.ValueFunction;
import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails and full images into views, one decode at a time. Decoded bitmaps are cached by
 * item key; finished loads are applied together on the next frame. A view has at most one load:
 * a new one cancels the old.
 */
public final class ImageLoader {
    public final GalleryActivity activity;
    /** The last 40 bitmaps. */
    public final LruCache cache = new LruCache(40);
    /** The running load of each view. */
    public final HashMap tasks = new HashMap();
    /** Finished loads waiting for the next frame. */
    public final ArrayList queued = new ArrayList();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Choreographer.FrameCallback frameCallback;
    /** Set while the grid flings: thumbnails not in the cache wait until it stops. */
    public boolean paused;
    /**
     * Once set, no new decode is submitted and finished tasks are no longer queued.
     */
    public boolean released;
    /**
     * Keeps at most one frame callback posted at a time; the callback clears it when it runs.
     */
    public boolean frameScheduled;

    public ImageLoader(GalleryActivity activity) {
        this.activity = activity;
        this.frameCallback = new RefreshTask(4, activity);
    }

    /**
     * A full image is decoded to about the screen's size, a thumbnail to a third of its width.
     * The callback gets the bitmap, or null when the file could not be read.
     */
    public final void load(ImageView view, MediaItem item, boolean full, ValueFunction callback) {
        // The prefix keeps the full and thumbnail versions of one item apart, both in the cache
        // and in deduplication.
        String key = (full ? "full:" : "thumb:") + item.getKey();
        ImageTask running = (ImageTask) this.tasks.get(view);
        if (running != null) {
            // The same view asking for the same image again is already covered by the running
            // load.
            if (running.key.equals(key)) {
                return;
            }
            cancel(view);
        }
        Bitmap cached = (Bitmap) this.cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (callback != null) {
                callback.invoke(cached);
            }
            return;
        }
        // Cleared first so a recycled view does not show its previous item while the new one
        // loads.
        view.setImageDrawable(null);
        // While paused, a thumbnail leaves the view empty with no task registered; full images
        // load regardless.
        if (this.released || this.paused && !full) {
            return;
        }
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        ImageTask task = new ImageTask(this, view, item, key,
                full ? Math.max(metrics.widthPixels, metrics.heightPixels) : metrics.widthPixels / 3, callback);
        this.tasks.put(view, task);
        // future is assigned only after submit, so cancelTask allows a null future and relies on
        // the cancelled flag alone.
        task.future = this.executor.submit(task);
    }

    public final void cancel(ImageView view) {
        ImageTask task = (ImageTask) this.tasks.remove(view);
        if (task != null) {
            cancelTask(task);
        }
    }

    public final void cancelTask(ImageTask task) {
        task.cancelled = true;
        if (task.future != null) {
            // cancel(false) does not interrupt a decode already under way; the cancelled flag
            // keeps its result from being queued afterwards.
            task.future.cancel(false);
        }
        // A task already waiting for the next frame is removed, so doFrame never applies it.
        this.queued.remove(task);
    }
}
