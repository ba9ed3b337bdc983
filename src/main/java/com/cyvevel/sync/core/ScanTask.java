package com.cyvevel.sync.core;

import android.widget.TextView;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.obf.ActivityTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A folder listing, search or category scan on searchExecutor. The stored result of the same
 * scan key is shown first (ActivityTask 5, without the entries filter rejects), then the
 * producer scans (it is given this task, to stop when isActive turns false and to report
 * progress), and the new result is shown (MainActivityTask 7) and stored. A failure goes to
 * ActivityTask 6.
 */
public final class ScanTask implements Runnable {
    public final MainActivity activity;
    public final String scanKey;
    public final int generation;
    public final ValueFunction filter;
    public final SortMode sortMode;
    public final ValueFunction producer;
    public final TextView message;
    public final String title;

    public ScanTask(MainActivity activity, String scanKey, int generation, ValueFunction filter, SortMode sortMode,
            ValueFunction producer, TextView message) {
        this.activity = activity;
        this.scanKey = scanKey;
        this.generation = generation;
        this.filter = filter;
        this.sortMode = sortMode;
        this.producer = producer;
        this.message = message;
        // The history sets its own title, so the page's title is kept to put back with the result.
        this.title = activity.defaultTitle;
    }

    /** False once the page has changed or the executor is shutting down. */
    public final boolean isActive() {
        return this.generation == this.activity.loadGeneration && !Thread.currentThread().isInterrupted();
    }

    /** Called by the producer for each entry it looks at; every 500th is shown on the loading page. */
    public final void progress(int count) {
        if (this.message != null && count % 500 == 0) {
            this.activity.runOnUiThread(new MainActivityTask(this.activity, this, count, 6));
        }
    }

    @Override
    public final void run() {
        ScanHistoryStore store = (ScanHistoryStore) activity.scanHistory.get();
        ScanJob history = store.load(this.scanKey);
        if (history != null) {
            ArrayList kept = new ArrayList<>();
            for (Object file : history.files) {
                if (Boolean.TRUE.equals(this.filter.invoke(file))) {
                    kept.add(file);
                }
            }
            activity.runOnUiThread(new ActivityTask(this.generation, activity, history.infos,
                    MainActivity.sortFiles(kept, this.sortMode, history.infos), 5));
        }
        ScanJob result;
        try {
            List files = (List) this.producer.invoke(this);
            if (!isActive()) {
                return;
            }
            // Entries unchanged since the history keep their FileInfo (buildFileInfo compares them).
            HashMap infos = new HashMap<>();
            for (File file : (List<File>) files) {
                FileInfo known = history == null ? null : (FileInfo) history.infos.get(file.getPath());
                infos.put(file.getPath(), MainActivity.buildFileInfo(file, known));
            }
            result = new ScanJob(MainActivity.sortFiles(files, this.sortMode, infos), infos);
        } catch (Throwable e) {
            activity.runOnUiThread(new ActivityTask(this.generation, activity, e, history, 6));
            return;
        }
        activity.runOnUiThread(new MainActivityTask(activity, this, result, 7));
        try {
            store.save(this.scanKey, result);
        } catch (Throwable e) {
            // The history only gives the next scan a head start; the old one stays.
        }
    }
}
