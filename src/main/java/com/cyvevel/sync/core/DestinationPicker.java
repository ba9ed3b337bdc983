/*
 * Builds the copy-or-move destination page for one folder after its subfolders were listed. The
 * page has a title chosen by pendingMove, the folder path, a place-here button, an optional parent
 * row, one row per subfolder and a return button. Each folder row opens that folder through
 * PathActionListener kind 13, so the page is rebuilt one level at a time.
 */
package com.cyvevel.sync.core;

import android.widget.LinearLayout;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.R;

import java.io.File;
import java.util.List;

/**
 * The destination page of copy and move, drawn on the UI thread once ActivityTask 4 has listed
 * the readable subfolders of directory. Dropped when the generation has moved on.
 */
public final class DestinationPicker implements Runnable {
    public final int generation;
    public final MainActivity activity;
    public final File source;
    public final File directory;
    public final List folders;

    public DestinationPicker(int generation, MainActivity activity, File source, File directory, List folders) {
        this.generation = generation;
        this.activity = activity;
        this.source = source;
        this.directory = directory;
        this.folders = folders;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A newer loadGeneration means another page load started since, so this listing is dropped
        // rather than drawn over it.
        if (this.generation != activity.loadGeneration || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // pendingMove picks between the two title words; the same suffix follows either.
        panel.addView(activity.titleText((activity.pendingMove ? "\u79fb\u52a8" : "\u590d\u5236") + "\u5230"));
        panel.addView(activity.subtitleText(this.directory.getPath()),
                MainActivity.layoutParams(activity, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 8, 6));
        // ActionTask2's default case checks for a file of the same name and asks to confirm.
        panel.addView(activity.actionButton("\u653e\u5230\u8fd9\u91cc", true,
                new ActionTask2(activity, this.source, this.directory, 5)),
                MainActivity.layoutParams(activity, LinearLayout.LayoutParams.MATCH_PARENT, 42, 0, 6, 4));
        File parent = this.directory.getParentFile();
        // There is no parent row at the filesystem root, where getParentFile is null, or when the
        // parent lies outside public storage, so browsing cannot climb beyond it.
        if (parent != null && StorageUtils.isPublicStorage(parent)) {
            panel.addView(activity.menuRow(R.drawable.ic_folder, new PathActionListener(activity, parent, 13),
                    "\u4e0a\u4e00\u7ea7", parent.getPath()));
        }
        // An empty list shows a hint line instead of rows; the place-here button is still offered.
        if (this.folders.isEmpty()) {
            panel.addView(activity.hintText("\u6ca1\u6709\u5b50\u6587\u4ef6\u5939\u3002"),
                    MainActivity.layoutParams(activity, LinearLayout.LayoutParams.MATCH_PARENT, 0, 8, 8, 2));
        }
        for (File folder : (List<File>) this.folders) {
            panel.addView(activity.menuRow(R.drawable.ic_folder, new PathActionListener(activity, folder, 13),
                    folder.getName(), ""));
        }
        // Back on this page (MainAction 7) returns to the details of the file.
        panel.addView(activity.actionButton("\u8fd4\u56de\u8be6\u60c5", false, new MainAction(activity, 7)),
                MainActivity.layoutParams(activity, LinearLayout.LayoutParams.MATCH_PARENT, 40, 8, 24, 4));
        // The whole panel replaces the screen content in one call.
        activity.setScreenContent(panel, false);
    }
}
