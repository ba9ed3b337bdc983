/*
 * Runs one of MainActivity's actions on a single file or folder when a button is tapped. The kind
 * given at construction picks the branch in invoke, which calls back into the activity to open a
 * page, form, share screen or transfer page, or which shows a delete confirmation. Favorite
 * toggling edits the shared "sync_file_settings" store and then reopens the details page or
 * reloads the current page. invoke always returns Unit.INSTANCE, and a kind with no branch, such
 * as 14, throws NoWhenBranchException.
 */
package com.cyvevel.sync.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.ShareActivity;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/** MainActivity's actions on one path; kind picks the action. */
public final class PathActionListener implements ActionCallback {
    public final MainActivity activity;
    public final File file;
    /**
     * Selects the branch of invoke; 14, and any value below 0 or above 17, has none.
     */
    public final int kind;

    public PathActionListener(MainActivity activity, File file, int kind) {
        this.activity = activity;
        this.file = file;
        this.kind = kind;
    }

    /** The details page's open button. */
    public PathActionListener(File file, MainActivity activity) {
        // Kind 3 is fixed here, so invoke decides at tap time between opening the folder and
        // opening the file.
        this.activity = activity;
        this.file = file;
        this.kind = 3;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        File file = this.file;
        switch (this.kind) {
            case 0:
                // Cancel on the name page goes back to the choice of folder or TXT, except while
                // a create is running.
                if (!activity.operationInProgress) {
                    activity.showCreateMenu(file);
                }
                break;
            case 1:
            // These kinds all end in the plain folder-open action.
            case 9:
            case 10:
            case 17:
                activity.openDirectory(file);
                break;
            case 2:
                activity.openDetail(file);
                break;
            case 3:
                if (file.isDirectory()) {
                    activity.openDirectory(file);
                } else {
                    activity.openFile(file);
                }
                break;
            case 4:
                toggleFavorite();
                activity.openDetail(file);
                break;
            case 5:
                // ShareActivity receives the path as the "file_path" string extra, not as a File.
                activity.startActivity(new Intent(activity, ShareActivity.class).putExtra("file_path", file.getPath()));
                break;
            case 6:
                activity.showTransferPage(file, false);
                break;
            case 7:
                // Kinds 6 and 7 open the same transfer page and differ only in the boolean passed
                // to it.
                activity.showTransferPage(file, true);
                break;
            case 8:
                // The message names the file and adds a clause only for folders. The positive
                // button hands the deletion to DeleteConfirmListener, and the negative button
                // passes no listener.
                new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4\u5220\u9664")
                        .setMessage("\u5c06\u6c38\u4e45\u5220\u9664\u201c" + file.getName() + "\u201d"
                        + (file.isDirectory() ? "\u53ca\u5176\u4e2d\u7684\u5168\u90e8\u5185\u5bb9" : "")
                        + "\uff0c\u65e0\u6cd5\u6062\u590d\u3002").setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u5220\u9664", new DeleteConfirmListener(activity, file)).show();
                break;
            case 11:
                activity.showCreateMenu(file);
                break;
            case 12:
                toggleFavorite();
                // A toggle made from a list reloads the page with false instead of reopening the
                // details, which kind 4 does.
                activity.loadPage(false);
                break;
            case 13:
                activity.openDestinationFolder(file);
                break;
            case 15:
                activity.showCreateForm(file, true);
                break;
            case 16:
                // Kinds 15 and 16 open the same create form and differ only in its boolean.
                activity.showCreateForm(file, false);
                break;
            default:
                throw new NoWhenBranchException();
        }
        return Unit.INSTANCE;
    }

    /**
     * Adds the folder to "favorite_paths" or removes it, by canonical path (the absolute path
     * when that fails), as the pages that show the button compare it.
     */
    public final void toggleFavorite() {
        SharedPreferences settings = this.activity.getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE);
        // The null default marks a store that has never held favorites.
        Set<String> stored = settings.getStringSet("favorite_paths", null);
        // The set SharedPreferences returns must not be changed, so a copy is edited.
        Set<String> favorites = stored == null ? new LinkedHashSet<>() : new LinkedHashSet<>(stored);
        String path;
        try {
            // The canonical path resolves "." and ".." segments; it can throw IOException, in
            // which case the absolute path is used instead.
            path = this.file.getCanonicalPath();
        } catch (Throwable e) {
            path = this.file.getAbsolutePath();
        }
        // add returns false when the path is already present, so a single call both decides the
        // direction of the toggle and adds the path when it is new.
        boolean added = favorites.add(path);
        if (!added) {
            favorites.remove(path);
        }
        // apply writes the change in the background and does not report failure.
        settings.edit().putStringSet("favorite_paths", favorites).apply();
        this.activity.showToast(added ? "\u5df2\u6536\u85cf" : "\u5df2\u53d6\u6d88\u6536\u85cf");
    }
}
