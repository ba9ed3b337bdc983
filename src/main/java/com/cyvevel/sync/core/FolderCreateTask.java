/*
 * Hands the UI thread either the created File or a Failure wrapping whatever was thrown, so run
 * never throws and the UI task always gets exactly one result. The three views are not touched
 * here; they travel with this task to MainActivityTask.
 */
package com.cyvevel.sync.core;

import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/**
 * Runs on ioExecutor: creates the folder or the empty TXT file that MainActivity.createItem
 * checked the name of; MainActivityTask 4 shows the outcome. An existing entry of that name is
 * never replaced.
 */
public final class FolderCreateTask implements Runnable {
    public final MainActivity activity;
    public final File parent;
    public final String name;
    public final boolean directory;
    public final EditText nameInput;
    public final TextView createButton;
    public final TextView status;

    public FolderCreateTask(MainActivity activity, File parent, String name, boolean directory, EditText nameInput,
            TextView createButton, TextView status) {
        this.activity = activity;
        this.parent = parent;
        this.name = name;
        this.directory = directory;
        this.nameInput = nameInput;
        this.createButton = createButton;
        this.status = status;
    }

    @Override
    public final void run() {
        Object result;
        try {
            File target = new File(this.parent, this.name);
            // The exists check gives its own message. mkdir and createNewFile also return false
            // when an entry of that name appears between this check and the call, which then takes
            // the second failure path.
            if (target.exists()) {
                Assertions.fail("\u5df2\u6709\u540c\u540d\u7684\u6587\u4ef6\u6216\u6587\u4ef6\u5939");
            }
            if (this.directory ? !target.mkdir() : !target.createNewFile()) {
                Assertions.fail(this.directory ? "\u65e0\u6cd5\u521b\u5efa\u6587\u4ef6\u5939" : "\u65e0\u6cd5\u521b\u5efa\u6587\u4ef6");
            }
            result = target;
        } catch (Throwable e) {
            result = new Failure(e);
        }
        this.activity.runOnUiThread(new MainActivityTask(this.activity, this, result, 4));
    }
}
