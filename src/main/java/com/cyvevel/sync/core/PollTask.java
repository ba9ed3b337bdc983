/*
 * A self-rescheduling Runnable that refreshes a screen on the main thread. Kind 3 treats target as
 * a RecordingActivity, and every other kind treats it as a CloudDriveActivity. Each run removes
 * its own pending callbacks before posting itself again, so at most one copy stays queued on the
 * activity's handler. The recording loop stops once the service's state is no longer active, while
 * the cloud loop reposts itself every 500 ms on every run.
 */
package com.cyvevel.sync.core;

import android.view.View;
import android.widget.ProgressBar;

import com.cyvevel.sync.RecordingActivity;
import com.cyvevel.sync.RecordingService;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudTransferService;

import java.io.File;
import java.util.Objects;

/** Repeating main-thread refreshes of several screens, selected by kind. */
public final class PollTask implements Runnable {
    public final int kind;
    public final Object target;

    public PollTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                // RecordingActivity: the timer and buttons, once a second while a recording is
                // active.
                RecordingActivity activity = (RecordingActivity) target;
                activity.refreshUi();
                // Removing first drops any copy that is already queued, so posting again does not
                // double the refresh rate.
                activity.handler.removeCallbacks(this);
                if (RecordingService.state.isActive()) {
                    activity.handler.postDelayed(this, 1000L);
                }
                return;
            }
            default: {
                // CloudDriveActivity: shows the transfer's state on its download page while that
                // page is the one showing, twice a second while resumed.
                CloudDriveActivity activity = (CloudDriveActivity) target;
                TransferState state = CloudTransferService.transferState;
                // The update applies only when the pending status view is the one showing, an id
                // is pending, and the transfer state belongs to that id. Otherwise the run only
                // reschedules.
                if (activity.statusView != null && activity.pendingOpenStatusView == activity.getStatusView()
                        && !StringHelpers.isBlank(activity.pendingOpenId) && Objects.equals(state.fileId, activity.pendingOpenId)) {
                    ProgressBar bar = activity.downloadProgressBar;
                    if (state.active) {
                        // For example, 512 of 1024 bytes gives 500 of 1000.
                        int permille = state.total > 0L ? (int) (state.done * 1000L / state.total) : 0;
                        if (bar != null) {
                            bar.setProgress(permille);
                            // Integer division turns 505 per mille into 50%.
                            bar.setContentDescription("下载进度 " + permille / 10 + "%");
                        }
                        activity.getStatusView().setText(state.message);
                    } else if (activity.downloadedFile == null) {
                        activity.getStatusView().setText(state.message);
                        if (activity.cancelButtonView != null) {
                            activity.cancelButtonView.setVisibility(View.GONE);
                        }
                        // A finished download carries its saved path: the file opens at once.
                        if (!StringHelpers.isBlank(state.detail) && !activity.pendingOpenCancelled) {
                            activity.downloadedFile = new File(state.detail);
                            if (bar != null) {
                                bar.setProgress(1000);
                                bar.setContentDescription("下载进度 100%");
                            }
                            if (activity.openButtonView != null) {
                                activity.openButtonView.setVisibility(View.VISIBLE);
                            }
                            new ActionTask(6, activity, activity.downloadedFile).invoke();
                        }
                    }
                }
                activity.mainHandler.removeCallbacks(this);
                // The cloud loop reposts without any condition, unlike the recording loop.
                activity.mainHandler.postDelayed(this, 500L);
                return;
            }
        }
    }
}
