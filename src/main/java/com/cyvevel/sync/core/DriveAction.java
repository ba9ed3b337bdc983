/*
 * Maps a kind number to one action on CloudDriveActivity and returns Unit.INSTANCE, so one
 * ActionCallback class serves many buttons. Kinds 4, 5 and 9 go back; 10 to 15 and any unlisted
 * number pop the top page; 6 to 8 reload the file list, with the cursor chosen per kind.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cyvevel.sync.SyncMembershipActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudTransferService;

import java.io.File;

/** The buttons and cards of CloudDriveActivity that act on the activity alone, selected by kind. */
public final class DriveAction implements ActionCallback {
    public final CloudDriveActivity activity;
    public final int kind;

    public DriveAction(CloudDriveActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        CloudDriveActivity activity = this.activity;
        switch (kind) {
            case 0:
                // "我知道了" on the first-use guide: it is not shown again.
                activity.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("CLOUD", true).apply();
                activity.showingGuide = false;
                // The flag is cleared before the guide page is popped.
                activity.popPage();
                break;
            case 1:
                activity.finish();
                break;
            case 2: {
                File file = activity.downloadedFile;
                // Does nothing when no file has been downloaded yet.
                if (file != null) {
                    new ActionTask(6, activity, file).invoke();
                }
                break;
            }
            case 3:
                // The page stays; the transfer's final state reports the cancel.
                activity.pendingOpenCancelled = true;
                // A cancel is sent only while a transfer is running; the status text below changes
                // either way.
                if (CloudTransferService.transferState.active) {
                    CloudTransferJobs.cancelTransfer(activity);
                }
                if (activity.cancelButtonView != null) {
                    activity.cancelButtonView.setVisibility(View.GONE);
                }
                activity.getStatusView().setText("下载已取消");
                break;
            case 6:
                // Loads the next page from the token of the last answer.
                activity.nextCursor = activity.nextPageToken;
                activity.loadFiles();
                break;
            case 7:
                // An empty cursor loads the list from the start.
                activity.nextCursor = "";
                activity.loadFiles();
                break;
            case 8:
                // Reloads with whatever cursor is already set.
                activity.loadFiles();
                break;
            case 16:
                activity.startActivity(new Intent(activity, SyncMembershipActivity.class));
                break;
            case 4:
            case 5:
            case 9:
                activity.handleBack();
                break;
            default:
                // 10 to 15: cancel or back on a page pushed over the screen.
                activity.popPage();
                break;
        }
        return Unit.INSTANCE;
    }
}
