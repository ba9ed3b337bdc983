/*
 * Carries one progress sample from a transfer callback onto the main thread; run turns done and
 * total into a percentage with TransferActivity.percent and writes that one value to both the
 * activity's progress bar and its status text, gated by the activity's finished flag.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.TransferActivity;

/** Download progress of TransferActivity, on the main thread (posted by SyncCallback). */
public final class TransferProgressTask implements Runnable {
    public final TransferActivity activity;
    public final long done;
    public final long total;

    public TransferProgressTask(TransferActivity activity, long done, long total) {
        this.activity = activity;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        // Only while a download runs; a late update must not overwrite the outcome.
        if (activity.finished) {
            int percent = TransferActivity.percent(this.done, this.total);
            activity.progress.setProgress(percent);
            activity.statusText.setText("\u6b63\u5728\u4e0b\u8f7d\u5230\u624b\u8868 " + percent + "%");
        }
    }
}
