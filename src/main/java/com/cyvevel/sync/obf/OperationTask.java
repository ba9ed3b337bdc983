/*
 * Follows the same two-step pattern as LoadTask. The I/O step invokes the ActionCallback, turns
 * any Throwable into a Failure, and posts a new OperationTask with the result, count and title.
 * The main step clears busy even if the activity is destroyed, then reports, resets selection and
 * the viewer, and starts a reload.
 */
package com.cyvevel.sync.obf;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.gallery.GalleryActivity;

/**
 * Kind 6 runs an operation on the I/O thread and hands its result to kind 7 on the main thread,
 * which ends the operation: it reports the count, leaves selection and the viewer, and reloads.
 */
public final class OperationTask implements Runnable {
    public final Object value;
    public final GalleryActivity activity;
    public final int itemCount;
    public final String title;
    public final int kind;

    public OperationTask(Object value, GalleryActivity activity, int itemCount, String title, int kind) {
        this.value = value;
        this.activity = activity;
        this.itemCount = itemCount;
        this.title = title;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 6) {
            Object result;
            try {
                // On success the result must be an Integer count, since the main step casts it.
                result = ((ActionCallback) this.value).invoke();
            } catch (Throwable e) {
                result = new Failure(e);
            }
            this.activity.mainHandler.post(new OperationTask(result, this.activity, this.itemCount, this.title, 7));
            return;
        }
        // busy is cleared before the destroyed check, so a destroyed activity does not leave it
        // set.
        this.activity.busy = false;
        if (this.activity.isDestroyed()) {
            return;
        }
        Object result = this.value;
        if (result instanceof Failure) {
            this.activity.showToast(this.title + "\u5931\u8d25");
        } else {
            int done = (Integer) result;
            // Example: of 3 items 2 were done; the toast names both counts.
            this.activity.showToast("\u5df2" + this.title + " " + done + " \u9879"
                    + (done < this.itemCount ? "\uff0c" + (this.itemCount - done) + " \u9879\u672a\u5b8c\u6210" : ""));
        }
        this.activity.selectionMode = false;
        this.activity.selectedIds.clear();
        this.activity.closeViewer();
        this.activity.needsReload = true;
        this.activity.loadMedia();
    }
}
