/*
 * Grid cell holder that handles its own taps and long presses by looking up the cell's ItemInfo in
 * the adapter's current list at its bound position. A tap on an album changes the activity's mode
 * and refreshes it. A tap on a photo either toggles selection or opens the viewer over the
 * activity's current item list. Long presses on albums are not consumed.
 */
package com.cyvevel.sync.obf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.List;

/**
 * A grid cell. A tap opens the album or the photo, or in selection mode selects it; a long press
 * on a photo starts selection mode with it.
 */
public final class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final ImageView thumb;
    public final TextView label;
    public final GalleryActivity activity;

    public ImageHolder(View view, ImageView thumb, TextView label, GalleryActivity activity) {
        super(view);
        this.thumb = thumb;
        this.label = label;
        this.activity = activity;
        // The whole cell receives clicks, not just the thumbnail.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        int position = getBindingAdapterPosition();
        // NO_POSITION occurs while the adapter is updating or the holder is being removed; acting
        // then could read the wrong item.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ItemInfo info = this.activity.photoAdapter.getCurrentList().get(position);
        if (info.album != null) {
            this.activity.albumPath = info.album;
            this.activity.viewMode = "photos";
            this.activity.switchingMode = true;
            // Any running fling is stopped before the refresh swaps in the album's photos.
            this.activity.photoList.stopScroll();
            this.activity.refreshUi();
        } else if (this.activity.selectionMode) {
            this.activity.toggleSelection(info.item);
        } else {
            List items = GalleryActivity.currentItems(this.activity);
            // The viewer indexes the full current list, not grid positions; -1 means the item is
            // not in that list, and nothing opens.
            int index = items.indexOf(info.item);
            if (index >= 0) {
                this.activity.visibleItems = items;
                this.activity.viewerIndex = index;
                this.activity.showViewer();
            }
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        int position = getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        ItemInfo info = this.activity.photoAdapter.getCurrentList().get(position);
        if (info.album != null) {
            return false;
        }
        if (!this.activity.selectionMode) {
            this.activity.selectionMode = true;
            // Entering selection mode starts from an empty selection, so the long-pressed photo
            // ends up the only one selected.
            this.activity.selectedIds.clear();
        }
        this.activity.toggleSelection(info.item);
        // Returning true consumes the press, so no tap follows it.
        return true;
    }
}
