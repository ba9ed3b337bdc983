/*
 * Copies or moves a file or folder after confirmation: onClick on the UI thread claims
 * activity.operationInProgress and queues this object on ioExecutor, and run does the file work
 * there. Run then posts a kind-5 MainActivityTask with the destination or a Failure, and that task
 * clears the flag. The flag is the only guard against a second operation starting while one runs.
 */
package com.cyvevel.sync.core;

import android.content.DialogInterface;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/**
 * "继续" in the copy or move confirmation. The work runs on ioExecutor (run) and
 * MainActivityTask 5 shows the outcome. A move first tries a rename, and copies then deletes
 * when the rename fails (another volume).
 */
public final class MoveConfirmListener implements DialogInterface.OnClickListener, Runnable {
    public final MainActivity activity;
    public final String verb;
    public final File file;
    public final File destination;
    public final boolean move;

    public MoveConfirmListener(MainActivity activity, String verb, File file, File destination, boolean move) {
        this.activity = activity;
        this.verb = verb;
        this.file = file;
        this.destination = destination;
        this.move = move;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        // A second tap while any operation runs is ignored; only the posted result clears the
        // flag.
        if (activity.operationInProgress) {
            return;
        }
        activity.operationInProgress = true;
        activity.showToast("\u6b63\u5728" + this.verb + "\u2026");
        activity.ioExecutor.execute(this);
    }

    @Override
    public final void run() {
        Object result;
        try {
            // A folder cannot go into itself or below itself: the copy would never end.
            String source = this.file.getCanonicalPath();
            String target = this.destination.getCanonicalPath();
            // The trailing separator matters: /a/b into /a/b/c is refused, but /a/b into /a/bc
            // passes because "/a/bc" does not start with "/a/b/".
            if (target.startsWith(source + File.separator)) {
                Assertions.fail("\u4e0d\u80fd" + this.verb + "\u5230\u6587\u4ef6\u5939\u81ea\u8eab\u4e2d");
            }
            // An existing target is refused, so nothing is overwritten or merged.
            if (this.destination.exists()) {
                Assertions.fail("\u76ee\u6807\u4f4d\u7f6e\u5df2\u6709\u540c\u540d\u6587\u4ef6");
            }
            if (!this.move) {
                MainActivity.copyRecursive(this.file, this.destination);
            } else if (!this.file.renameTo(this.destination)) {
                // If the copy throws, the delete never runs and the source stays in place.
                MainActivity.copyRecursive(this.file, this.destination);
                MainActivity.deleteRecursive(this.file);
            }
            result = this.destination;
        } catch (Throwable e) {
            // Catching Throwable means any error, including one from getCanonicalPath or the copy,
            // reaches the UI as a Failure.
            result = new Failure(e);
        }
        this.activity.runOnUiThread(new MainActivityTask(this.activity, this, result, 5));
    }
}
