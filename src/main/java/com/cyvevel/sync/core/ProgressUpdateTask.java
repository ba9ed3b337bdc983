/*
 * Moves one upload progress report into ShareActivity's progress bar and detail text.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.ShareActivity;

/** Upload progress of ShareActivity, run through TaskDispatcher 20 on the main thread. */
public final class ProgressUpdateTask implements ActionCallback {
    public final ShareActivity activity;
    public final long done;
    public final long total;

    public ProgressUpdateTask(ShareActivity activity, long done, long total) {
        this.activity = activity;
        this.done = done;
        this.total = total;
    }

    @Override
    public final Object invoke() {
        // 1 of 3 bytes gives 33 through integer division, and a total of 0 shows 0.
        int percent = this.total > 0 ? (int) (this.done * 100 / this.total) : 0;
        this.activity.progress.setProgress(percent);
        this.activity.detailText.setText("\u6b63\u5728\u4e0a\u4f20\u5230\u670d\u52a1\u5668\u2026 " + percent + "%");
        return Unit.INSTANCE;
    }
}
