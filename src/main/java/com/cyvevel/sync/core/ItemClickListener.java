/*
 * Each constructor fixes kind and leaves the other kind's fields null or 0, so onClick reads only
 * the fields its kind set. Kind 1 passes id, type, title and content as Intent extras, so the
 * editor starts from the values the row was built with.
 */
package com.cyvevel.sync.core;

import android.content.Intent;
import android.view.View;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.SyncItemsActivity;
import com.cyvevel.sync.SyncNoteEditorActivity;

/**
 * Click on a list row; kind picks the screen. Kind 0 is a row of MainActivity's file list, which
 * carries its FileInfo as tag (renderPage rebinds the tag when it reuses rows). Kind 1 is a row
 * (or a "新建" button, id 0) of SyncItemsActivity and opens the editor.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final View row;
    public final MainActivity activity;
    public final SyncItemsActivity itemsActivity;
    public final String type;
    public final long itemId;
    public final String title;
    public final String content;

    public ItemClickListener(View row, MainActivity activity) {
        this.kind = 0;
        this.row = row;
        this.activity = activity;
        this.itemsActivity = null;
        this.type = null;
        this.itemId = 0L;
        this.title = null;
        this.content = null;
    }

    public ItemClickListener(SyncItemsActivity itemsActivity, String type, long itemId, String title, String content) {
        this.kind = 1;
        this.row = null;
        this.activity = null;
        this.itemsActivity = itemsActivity;
        this.type = type;
        this.itemId = itemId;
        this.title = title;
        this.content = content;
    }

    @Override
    public final void onClick(View view) {
        // Kind 1 returns right after starting the editor; everything below serves kind 0 only.
        if (this.kind == 1) {
            this.itemsActivity.startActivity(new Intent(this.itemsActivity, SyncNoteEditorActivity.class)
                    .putExtra("id", this.itemId).putExtra("type", this.type)
                    .putExtra("title", this.title).putExtra("content", this.content));
            return;
        }
        // The tag is read at click time rather than stored, so a reused row opens the FileInfo it
        // currently shows.
        FileInfo info = (FileInfo) this.row.getTag();
        // A folder opens in the list, a file through openFile.
        if (info.directory) {
            this.activity.openDirectory(info.file);
        } else {
            this.activity.openFile(info.file);
        }
    }
}
