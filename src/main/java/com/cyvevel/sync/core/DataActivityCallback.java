/*
 * Delivers AndroidDataActivity's background results back to the page, switching on the kind fixed
 * at construction. It either stores a listing and draws it, shows a save-result page with
 * follow-up buttons, or updates the current folder and reloads it.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.AndroidDataActivity;
import com.cyvevel.sync.StorageToolActivity;

import java.io.File;
import java.util.List;

/**
 * Results of AndroidDataActivity's background tasks, by kind: 0 a folder's entries were read, 1 a
 * file was saved to Download (null when it was not), 2 a folder grant was checked (its path, or
 * null when it was refused).
 */
public final class DataActivityCallback implements ValueFunction {
    public final AndroidDataActivity activity;
    public final int kind;

    public DataActivityCallback(AndroidDataActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        AndroidDataActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // The list replaces the page's entries before drawing, so showEntries draws this
                // listing.
                activity.entries = (List) value;
                activity.showEntries();
                return Unit.INSTANCE;
            case 1: {
                File saved = (File) value;
                // Nothing was saved: the toast told why, and the list comes back.
                if (saved == null) {
                    activity.showEntries();
                    return Unit.INSTANCE;
                }
                activity.showMessagePage("已保存到下载", saved.getAbsolutePath());
                // The save page offers two buttons: ActionTask 2 with the saved file, and
                // AndroidDataAction 3 to go back.
                StorageToolActivity.createActionButton(activity, "打开所在文件夹", new ActionTask(2, activity, saved));
                StorageToolActivity.createActionButton(activity, "返回", new AndroidDataAction(activity, 3));
                return Unit.INSTANCE;
            }
            // Any kind other than 0 and 1 lands here, not only 2.
            default:
                // A refused folder leaves the current one as it was; its page is shown again.
                if (value != null) {
                    activity.directory = (String) value;
                }
                activity.loadDirectory();
                return Unit.INSTANCE;
        }
    }
}
