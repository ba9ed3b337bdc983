/*
 * Confirms a delete by queuing TaskDispatcher kind 9 for the captured file on the activity's
 * ioExecutor, keeping file work off the UI thread.
 */
package com.cyvevel.sync.core;

import android.content.DialogInterface;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/** "删除" in the delete confirmation: the delete runs on ioExecutor (TaskDispatcher 9, then 10). */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final File file;

    public DeleteConfirmListener(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are not used.
        this.activity.ioExecutor.execute(new TaskDispatcher(9, this.activity, this.file));
    }
}
