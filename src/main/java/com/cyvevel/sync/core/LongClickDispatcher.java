/*
 * Holds the activity as a plain Activity and casts it per kind, so the activity passed must match
 * the kind: AndroidDataActivity for 0, MainActivity for 1.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.view.View;

import com.cyvevel.sync.AndroidDataActivity;
import com.cyvevel.sync.MainActivity;

/**
 * Long press on a list row; kind picks the screen. Kind 0: a row of AndroidDataActivity's folder
 * list (item is its AndroidDataEntry) shows the entry's actions. Kind 1: a row of MainActivity's file
 * list (item is the row, whose tag is its FileInfo) opens the details page.
 */
public final class LongClickDispatcher implements View.OnLongClickListener {
    public final Activity activity;
    public final Object item;
    public final int kind;

    public LongClickDispatcher(Activity activity, Object item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                // A folder gets its actions here too; a tap enters it.
                ((AndroidDataActivity) this.activity).showEntryActions((AndroidDataEntry) this.item);
                return true;
            case 1: {
                // The tag is read at press time, so a reused row gives the FileInfo it shows now.
                FileInfo info = (FileInfo) ((View) this.item).getTag();
                ((MainActivity) this.activity).openDetail(info.file);
                return true;
            }
            default:
                // Unknown kinds return false, leaving the press unconsumed.
                return false;
        }
    }
}
