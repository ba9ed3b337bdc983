/*
 * Loads one page off the UI thread, then posts a kind-2 MainActivityTask that carries this object.
 * That task reads renderVersion, immediate, files and page to decide whether to draw and which
 * page to prefetch. generation is passed both to loadEntries and to the posted task.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

import java.util.List;

/**
 * Runs on ioExecutor: loads the entries of one page, then draws the page on the UI thread
 * (MainActivityTask 2) if it is still the one loadPage is waiting for.
 */
public final class PageLoadTask implements Runnable {
    public final MainActivity activity;
    public final List pageEntries;
    public final int generation;
    public final int renderVersion;
    public final boolean immediate;
    public final List files;
    public final int page;

    public PageLoadTask(MainActivity activity, List pageEntries, int generation, int renderVersion, boolean immediate,
            List files, int page) {
        this.activity = activity;
        this.pageEntries = pageEntries;
        this.generation = generation;
        this.renderVersion = renderVersion;
        this.immediate = immediate;
        this.files = files;
        this.page = page;
    }

    @Override
    public final void run() {
        // The draw is posted only after loadEntries returns; if loadEntries throws, nothing is
        // posted.
        this.activity.loadEntries(this.generation, this.pageEntries);
        // Uses the constructor that takes a generation, so the draw is checked against the
        // generation the load began with.
        this.activity.runOnUiThread(new MainActivityTask(this.generation, this.activity, this, 2));
    }
}
