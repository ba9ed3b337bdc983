/*
 * Gives the tool screens a page model and a single-slot background runner. newPage replaces the
 * whole screen with a scaffold around a fresh vertical column held in content, so addContentView
 * always appends to the newest page. runTask first calls cancelTask, which raises generation, and
 * then submits the new task to a one-thread executor, so two tasks never run at once. onDestroy
 * cancels the running task and shuts the executor down.
 */
package com.cyvevel.sync;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ValueFunction;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.core.UiStyles;
import com.cyvevel.sync.obf.ActivityTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the storage tool screens: pages of a title, a text and buttons in one column, and one
 * background task at a time (obf/ActivityTask 9 runs it, 10 delivers its result while the
 * generation still matches).
 */
public abstract class StorageToolActivity extends SwipeBackActivity {
    /**
     * Raised by every cancelTask, and so by every runTask; each task holds the value current when
     * it was submitted.
     */
    public int generation;
    public boolean busy;
    public LinearLayout content;
    /**
     * The Future of the latest task, or null once cancelled; cancelTask clears it before
     * cancelling, so a second call finds nothing to cancel.
     */
    public Future task;
    /**
     * A single worker thread: a new task waits behind an old one that ignores its interrupt rather
     * than running beside it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));

    public static TextView createActionButton(StorageToolActivity activity, String text, ActionCallback action) {
        TextView button = UiStyles.createRippleButton(activity, text, false, action);
        activity.addContentView(button);
        return button;
    }

    public static String formatSize(long size) {
        return MainActivity.formatSize(size);
    }

    /** A new page of title and message; buttons are added below with addContentView. */
    public final void showMessagePage(String title, String message) {
        newPage(title);
        addContentView(UiStyles.createLabel(this, message, 11.0F, 0));
    }

    private void newPage(String title) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // content is set before the title is added, because addContentView appends to this field.
        this.content = column;
        addContentView(UiStyles.createTextView(this, title, 15.0F, Color.WHITE, true));
        setContentView(UiStyles.createScaffold(this, column));
    }

    /** Adds view at the end of the current page. */
    public final void addContentView(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UiStyles.dp(this, 8);
        this.content.addView(view, params);
        // Every added view goes through the back-label check, so a 返回 button on a tool page also
        // long-presses home.
        bindBackLongPress(view);
    }

    /**
     * Shows message with a progress bar and runs call off the main thread; its result goes to
     * callback, an error to the error page and onError. A task still running is cancelled first.
     */
    public final void runTask(String message, ActionCallback call, ValueFunction callback) {
        cancelTask();
        this.busy = true;
        newPage(message);
        ProgressBar progressBar = UiStyles.createProgressBar(this);
        progressBar.setIndeterminate(true);
        addContentView(progressBar);
        // generation is read after cancelTask raised it; e.g. an old task submitted at 3 keeps 3,
        // while this one gets 4 and only its result matches.
        this.task = this.executor.submit(new ActivityTask(call, this, this.generation, callback, 9));
    }

    /** Drops the running task's result and interrupts it. */
    public final void cancelTask() {
        this.generation++;
        this.busy = false;
        Future running = this.task;
        this.task = null;
        if (running != null) {
            running.cancel(true);
        }
    }

    /** Called after a task failed and its error page is shown. */
    public void onError(Throwable error) {
    }

    @Override
    protected void onDestroy() {
        cancelTask();
        // shutdownNow after cancelTask also drops anything still queued and interrupts the running
        // task.
        this.executor.shutdownNow();
        super.onDestroy();
    }
}
