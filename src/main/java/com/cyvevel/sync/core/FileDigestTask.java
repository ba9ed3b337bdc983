/*
 * Computes the digests off the UI thread and passes the result, with this task itself, to
 * MainActivityTask kind 3 on the UI thread. That task can then read the path and the two views
 * this object carries.
 */
package com.cyvevel.sync.core;

import android.widget.TextView;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/**
 * Runs on ioExecutor: the MD5 and SHA-256 of the details page's file (of the whole tree for a
 * folder), shown by MainActivityTask 3 while that page is still up.
 */
public final class FileDigestTask implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final String canonicalPath;
    public final TextView md5View;
    public final TextView sha256View;

    public FileDigestTask(MainActivity activity, File file, String canonicalPath, TextView md5View, TextView sha256View) {
        this.activity = activity;
        this.file = file;
        this.canonicalPath = canonicalPath;
        this.md5View = md5View;
        this.sha256View = sha256View;
    }

    @Override
    public final void run() {
        Object result;
        try {
            result = MainActivity.computeDigests(this.file);
        } catch (Throwable e) {
            // Any Throwable becomes a Failure, so the UI thread gets an answer whether or not
            // hashing succeeded.
            result = new Failure(e);
        }
        this.activity.runOnUiThread(new MainActivityTask(this.activity, this, result, 3));
    }
}
