/*
 * The decoded flag tells apart the two passes through run. cancelled is volatile because the main
 * thread sets it while the executor thread reads it. A photo is read twice from its content
 * stream: first a bounds-only decode, then a decode at a power-of-two sample size. A video's frame
 * is scaled after extraction instead. A failed decode still posts back, so a still-current view's
 * callback gets null.
 */
package com.cyvevel.sync.obf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.Choreographer;
import android.widget.ImageView;

import com.cyvevel.sync.core.ValueFunction;

import java.io.InputStream;
import java.util.concurrent.Future;

/**
 * One load of ImageLoader. Run first on the loader's thread, it decodes the image (a video's
 * first frame) no smaller than the target size and caches it; run again on the main thread, it
 * queues itself for the next frame.
 */
public final class ImageTask implements Runnable {
    public final ImageLoader loader;
    public final ImageView view;
    public final MediaItem item;
    public final String key;
    /**
     * Pixel length that the shorter side should reach; for photos, sampling never takes either
     * side below it.
     */
    public final int target;
    public final ValueFunction callback;
    public Future future;
    public volatile boolean cancelled;
    /**
     * Written on the executor thread before the post to the main handler, and read there to choose
     * the second pass.
     */
    public boolean decoded;
    public Bitmap bitmap;

    public ImageTask(ImageLoader loader, ImageView view, MediaItem item, String key, int target, ValueFunction callback) {
        this.loader = loader;
        this.view = view;
        this.item = item;
        this.key = key;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.decoded) {
            // A load cancelled, or a loader released, during decoding ends here; its bitmap stays
            // in the cache.
            if (this.cancelled || this.loader.released) {
                return;
            }
            this.loader.queued.add(this);
            // All tasks that finish before the next frame share a single posted callback.
            if (!this.loader.frameScheduled) {
                this.loader.frameScheduled = true;
                Choreographer.getInstance().postFrameCallback(this.loader.frameCallback);
            }
            return;
        }
        // Cancelled before the executor reached it: no decode and no post back.
        if (this.cancelled) {
            return;
        }
        try {
            this.bitmap = decode();
        } catch (Exception e) {
            // An unreadable file leaves the view empty.
            this.bitmap = null;
        }
        if (this.bitmap != null) {
            // Cached on the worker thread, so a later load of the same key finds it even if this
            // view's load was cancelled.
            this.loader.cache.put(this.key, this.bitmap);
        }
        this.decoded = true;
        // Posting this same object makes run execute again on the main looper, now with decoded
        // set.
        this.loader.handler.post(this);
    }

    public final Bitmap decode() throws Exception {
        if (this.item.isVideo()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.loader.activity, this.item.uri);
                Bitmap frame = retriever.getFrameAtTime();
                // A missing frame gives the same empty result as an unreadable file.
                if (frame == null) {
                    return null;
                }
                // Scaled so that its shorter side is the target size
                float scale = (float) this.target / Math.min(frame.getWidth(), frame.getHeight());
                // Example: a 1920x1080 frame for a 151 target gives scale 151/1080, about 0.14, so
                // about 268x151; a frame whose shorter side is already at or below the target
                // keeps its size.
                return scale >= 1.0f ? frame : Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                        Math.round(frame.getHeight() * scale), true);
            } finally {
                // Released in finally, so the retriever is freed even when extraction throws.
                retriever.release();
            }
        }
        ContentResolver resolver = this.loader.activity.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; the stream
        // is then opened again because this one has been consumed.
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(this.item.uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // Halves while both sides stay at or above the target: a 4000x3000 photo for a 454 target
        // is read at a quarter, 1000x750.
        int sample = 1;
        // If the bounds pass could not read the file, outWidth and outHeight are -1 and the sample
        // stays 1.
        while (options.outWidth / (sample * 2) >= this.target && options.outHeight / (sample * 2) >= this.target) {
            sample *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample;
        try (InputStream in = resolver.openInputStream(this.item.uri)) {
            return BitmapFactory.decodeStream(in, null, decodeOptions);
        }
    }
}
