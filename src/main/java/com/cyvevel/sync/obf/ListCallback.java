/*
 * Changes one item at a time and counts each item whose delete or update touched at least one row,
 * so a partial count is possible. An exception from the resolver ends the loop, and no count is
 * returned.
 */
package com.cyvevel.sync.obf;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.cyvevel.sync.core.ValueFunction;
import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.List;

/**
 * Changes a list of items in MediaStore and answers how many it changed: kind 0 moves them to
 * "recently deleted", 1 restores them from it, 2 deletes them for good. Runs on the I/O thread.
 */
public final class ListCallback implements ValueFunction {
    public final int kind;
    public final GalleryActivity activity;

    public ListCallback(int kind, GalleryActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        ContentResolver resolver = this.activity.getContentResolver();
        int done = 0;
        for (Object entry : (List) value) {
            MediaItem item = (MediaItem) entry;
            int rows;
            if (this.kind == 2) {
                rows = resolver.delete(item.uri, null, null);
            } else {
                ContentValues values = new ContentValues();
                // The same column is written both ways: 1 trashes and 0 restores.
                values.put("is_trashed", this.kind == 0 ? 1 : 0);
                rows = resolver.update(item.uri, values, null, null);
            }
            // A row count of 0 means the item was missing or not changed, so it is not counted.
            if (rows > 0) {
                done++;
            }
        }
        return done;
    }
}
