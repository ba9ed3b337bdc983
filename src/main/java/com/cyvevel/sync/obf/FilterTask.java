/*
 * Runs twice as one object: first on the query thread, where cells is still null and the grid's
 * cells are built and kept, then on the main thread, where they reach the adapter. The token taken
 * at creation is compared with the activity's queryToken, so a result from a superseded request is
 * dropped.
 */
package com.cyvevel.sync.obf;

import android.view.View;

import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Builds the grid's cells for one mode on the query thread, then, run again on the main thread,
 * shows them if no newer request came (token). The albums view has one cell per folder, in the
 * order of their newest photo; every other view has one cell per photo, marked when selected.
 */
public final class FilterTask implements Runnable {
    public final GalleryActivity activity;
    public final List all;
    public final List trash;
    public final Set favorites;
    public final String mode;
    public final String folder;
    public final boolean mark;
    public final Set selected;
    public final int token;
    public List cells;

    public FilterTask(GalleryActivity activity, List all, List trash, Set favorites, String mode, String folder,
            boolean mark, Set selected, int token) {
        this.activity = activity;
        this.all = all;
        this.trash = trash;
        this.favorites = favorites;
        this.mode = mode;
        this.folder = folder;
        this.mark = mark;
        this.selected = selected;
        this.token = token;
    }

    @Override
    public final void run() {
        if (this.cells == null) {
            List items = GalleryActivity.filterItems(this.all, this.trash, this.favorites, this.mode, this.folder);
            ArrayList cells = new ArrayList();
            // Folder cells appear only in albums mode with no folder chosen; inside a folder,
            // photos are listed as in any other mode.
            if (this.mode.equals("albums") && this.folder.length() == 0) {
                LinkedHashMap albums = new LinkedHashMap();
                for (Object entry : items) {
                    MediaItem item = (MediaItem) entry;
                    ItemInfo album = (ItemInfo) albums.get(item.folder);
                    // The first item seen per folder stays as its cover, and later ones raise the
                    // count; items in folders A, B, A give A with count 2 and B with count 1, in
                    // that order.
                    albums.put(item.folder, album == null ? new ItemInfo(item, item.folder, 1, false)
                            : new ItemInfo(album.item, album.album, album.count + 1, false));
                }
                cells.addAll(albums.values());
            } else {
                for (Object entry : items) {
                    MediaItem item = (MediaItem) entry;
                    // A cell is marked only when marking is on and its id is selected.
                    cells.add(new ItemInfo(item, null, 0, this.mark && this.selected.contains(item.id)));
                }
            }
            this.cells = cells;
            // Posting this same object carries the finished cells to the main thread.
            this.activity.mainHandler.post(this);
            return;
        }
        if (this.token != this.activity.queryToken || this.activity.isDestroyed()) {
            return;
        }
        this.activity.pendingLoad = null;
        // After a mode switch the grid starts again at the top.
        this.activity.photoAdapter.submitList(this.cells, this.activity.switchingMode ? this.activity.scrollTask : null);
        this.activity.switchingMode = false;
        // The empty note is touched only once loading has ended and no storage permission is
        // needed.
        if (!this.activity.loading && !this.activity.needsStoragePermission) {
            this.activity.noteView.setText("\u6ca1\u6709\u7167\u7247");
            this.activity.noteView.setVisibility(this.cells.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
