package com.cyvevel.sync.core;

import android.graphics.Bitmap;

import com.cyvevel.oww.update.AppUpdateActivity;
import com.cyvevel.sync.ScreenshotService;
import com.cyvevel.sync.ShareActivity;
import com.cyvevel.sync.TransferActivity;

/**
 * Serves several callers' callbacks; kind picks the branch each method runs, and target
 * is cast to the type that branch expects, so a kind paired with the wrong target fails with
 * ClassCastException.
 */
public final class SyncCallback implements PairCallback {
    public final int kind;
    public final Object target;

    public SyncCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kinds 14 and 15 are handled here; every other kind falls through to transfer progress
     * and expects two Long arguments.
     */
    public Object apply(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                // The update download: the percentage reaches AppUpdateActivity through its handler.
                AppUpdateActivity appUpdateActivity = (AppUpdateActivity)this.target;
                long total = (Long)second;
                int percent = total > 0 ? (int) ((Long)first * 100 / total) : 0;
                appUpdateActivity.handler.post(new UpdateResultRunnable(appUpdateActivity, Integer.valueOf(percent), 0));
                return Unit.INSTANCE;
            }
            case 14: {
                ScreenshotService screenshotService = (ScreenshotService)this.target;
                Bitmap bitmap = (Bitmap)first;
                String error = (String)second;
                // Only a result that arrives while a retry is pending and before destroy is used;
                // any other bitmap is recycled here so it is not leaked.
                if (screenshotService.pendingRetry && !screenshotService.destroyed) {
                    screenshotService.pendingRetry = false;
                    // Cancels the pending retry so it cannot fire after this result has been
                    // taken.
                    screenshotService.handler.removeCallbacks(screenshotService.retryTask);
                    if (bitmap != null) {
                        if (screenshotService.destroyed) {
                            bitmap.recycle();
                        } else {
                            // The bitmap is handed to the executor task and not recycled here.
                            screenshotService.executor.execute(new TaskDispatcher(18, screenshotService, bitmap));
                        }
                    } else {
                        // Falls back to a fixed message when no error text is supplied.
                        screenshotService.showMessage(error == null ? "\u65e0\u6cd5\u622a\u5c4f" : error);
                    }
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
                return Unit.INSTANCE;
            }
            case 15: {
                ShareActivity shareActivity = (ShareActivity)this.target;
                long done = (Long)first;
                long total = (Long)second;
                // Posted to the main handler so the progress update runs on that handler's thread
                // rather than the caller's.
                shareActivity.mainHandler.post(new TaskDispatcher(20, shareActivity, new ProgressUpdateTask(shareActivity, done, total)));
                return Unit.INSTANCE;
            }
            default: 
        }
        TransferActivity transferActivity = (TransferActivity)this.target;
        long done = (Long)first;
        long total = (Long)second;
        // Same posting rule as kind 15: progress reaches the activity only through its main
        // handler.
        transferActivity.mainHandler.post(new TransferProgressTask(transferActivity, done, total));
        return Unit.INSTANCE;
    }
}
