/*
 * Guards a delayed partial redraw of MainActivity with two counters captured at post time,
 * pendingRenderVersion and loadGeneration.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

/**
 * Posted by loadPage 120 ms after it queued a page load. If that load is still the pending one,
 * the page is drawn with the rows whose entries are cached so far; the load draws it again when
 * it ends.
 */
public final class DelayedRefresh implements Runnable {
    public final MainActivity activity;
    public final int renderVersion;
    public final int generation;

    public DelayedRefresh(MainActivity activity, int renderVersion, int generation) {
        this.activity = activity;
        this.renderVersion = renderVersion;
        this.generation = generation;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Integer pending = activity.pendingRenderVersion;
        // The comparison is unboxed. A null pendingRenderVersion, meaning no load is pending,
        // skips the redraw, as does a newer generation or a finishing or destroyed activity.
        if (pending != null && pending == this.renderVersion && this.generation == activity.loadGeneration
                && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.renderPage(false);
        }
    }
}
