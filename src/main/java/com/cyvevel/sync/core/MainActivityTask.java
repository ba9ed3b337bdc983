/*
 * Carries the outcome of background work back to the UI thread: a worker builds one with a kind
 * number and hands it to runOnUiThread, and run switches on kind to update MainActivity. The
 * constructor that takes a generation leaves result null, while the one that takes a result stamps
 * activity.loadGeneration at construction time. A Failure result carries the thrown cause, which
 * run unwraps into error before the switch. Most kinds compare a stored generation with
 * loadGeneration at run time, so a newer load turns older results into no-ops.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

import java.io.File;
import java.util.List;

/**
 * Results of MainActivity's background work, applied on the UI thread; kind picks which. A result
 * for a page the user has left is dropped: by generation, or for the details page by its path.
 */
public final class MainActivityTask implements Runnable {
    /**
     * The loadGeneration this result belongs to; kinds 0 to 2 compare it with the activity's
     * current value and drop the result on a mismatch.
     */
    public final int generation;
    public final MainActivity activity;
    /**
     * For kinds 0 and 1 the loaded list itself; for the other kinds the task object that started
     * the work, cast back in run.
     */
    public final Object payload;
    /**
     * Null, the computed value, or a Failure wrapping the thrown cause.
     */
    public final Object result;
    public final int kind;

    public MainActivityTask(int generation, MainActivity activity, Object payload, int kind) {
        this.generation = generation;
        this.activity = activity;
        this.payload = payload;
        this.result = null;
        this.kind = kind;
    }

    public MainActivityTask(MainActivity activity, Object payload, Object result, int kind) {
        // Read when the result is posted, so it is the generation current when the work finished,
        // not when it started.
        this.generation = activity.loadGeneration;
        this.activity = activity;
        this.payload = payload;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A finishing or destroyed activity gets no view updates; every kind is dropped here.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Object result = this.result;
        // Any result that is not a Failure, including null, leaves error null.
        Throwable error = result instanceof Failure ? ((Failure) result).cause : null;
        switch (this.kind) {
            case 0:
            case 1: {
                // 0: the list sorted again after the sort button, 1: the recent files.
                if (this.generation == activity.loadGeneration) {
                    activity.currentFiles = (List) this.payload;
                    activity.loadPage(false);
                }
                return;
            }
            case 2: {
                PageLoadTask task = (PageLoadTask) this.payload;
                Integer pending = activity.pendingRenderVersion;
                // All three must hold. Example: loadPage issued renderVersion 4 and then 5; task 4
                // arrives while pending is 5, so it is skipped and only task 5 draws.
                if (this.generation == activity.loadGeneration && pending != null && pending == task.renderVersion) {
                    // Cleared before drawing, so a second post with the same version cannot draw
                    // twice.
                    activity.pendingRenderVersion = null;
                    activity.renderPage(task.immediate);
                    // After drawing, page + 1 is fetched ahead under the same generation.
                    activity.prefetchPage(task.files, task.page + 1, this.generation);
                }
                return;
            }
            case 3: {
                FileDigestTask task = (FileDigestTask) this.payload;
                // Digests are matched by path, not by generation: only a details page still
                // showing the same canonical path receives them.
                if (activity.pageState != MainScreen.DETAILS || !Checks.areEqual(activity.detailPath, task.canonicalPath)) {
                    return;
                }
                if (error == null) {
                    Pair digests = (Pair) result;
                    task.md5View.setText((String) digests.first);
                    task.sha256View.setText((String) digests.second);
                } else {
                    // Both views get the same fixed text when hashing failed.
                    task.md5View.setText("\u65e0\u6cd5\u8ba1\u7b97");
                    task.sha256View.setText("\u65e0\u6cd5\u8ba1\u7b97");
                }
                return;
            }
            case 4: {
                FolderCreateTask task = (FolderCreateTask) this.payload;
                // Cleared on both outcomes, so the next operation can start.
                activity.operationInProgress = false;
                if (error != null) {
                    // The page stays, with the reason, for another name.
                    task.nameInput.setEnabled(true);
                    task.createButton.setEnabled(true);
                    String message = error.getMessage();
                    // A cause without a message shows a fixed fallback instead of null.
                    task.status.setText(message == null ? "\u521b\u5efa\u5931\u8d25" : message);
                    return;
                }
                activity.showToast("\u521b\u5efa\u5b8c\u6210");
                // Reopens the parent so the listing is rebuilt with the new folder.
                activity.openDirectory(task.parent);
                return;
            }
            case 5: {
                MoveConfirmListener task = (MoveConfirmListener) this.payload;
                activity.operationInProgress = false;
                if (error != null) {
                    String message = error.getMessage();
                    // The toast joins verb, a fixed separator, and the cause's message or a
                    // fallback.
                    activity.showToast(task.verb + "\u5931\u8d25\uff1a" + (message == null ? "\u65e0\u6cd5\u5b8c\u6210" : message));
                    return;
                }
                activity.showToast(task.verb + "\u5b8c\u6210");
                // Cleared only on success; after a failure pendingSource stays set.
                activity.pendingSource = null;
                // On success result is the destination File; its parent folder is opened so the
                // copied or moved item shows.
                activity.openDirectory(((File) result).getParentFile());
                return;
            }
            case 6: {
                ScanTask task = (ScanTask) this.payload;
                // A progress count updates the text only while the scan's generation is current.
                if (task.generation == activity.loadGeneration) {
                    task.message.setText("\u5df2\u626b\u63cf " + result + " \u9879");
                }
                return;
            }
            default: {
                ScanTask task = (ScanTask) this.payload;
                ScanJob job = (ScanJob) result;
                // Final scan result: the ScanJob's infos and files replace the cache and the list
                // only if no newer load has started.
                if (task.generation == activity.loadGeneration) {
                    activity.activeRequestId = null;
                    activity.fileInfoCache = job.infos;
                    activity.currentFiles = job.files;
                    activity.defaultTitle = task.title;
                    activity.loadPage(false);
                }
                return;
            }
        }
    }
}
