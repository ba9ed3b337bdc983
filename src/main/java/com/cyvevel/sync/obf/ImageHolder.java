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
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        GalleryActivity activity = this.activity;
        int position = getBindingAdapterPosition();
        if (position == -1) {
            return;
        }
        ItemInfo info = activity.photoAdapter.getCurrentList().get(position);
        if (info.album != null) {
            activity.albumPath = info.album;
            activity.viewMode = "photos";
            activity.switchingMode = true;
            activity.photoList.stopScroll();
            activity.refreshUi();
        } else if (activity.selectionMode) {
            activity.toggleSelection(info.item);
        } else {
            List items = GalleryActivity.currentItems(activity);
            int index = items.indexOf(info.item);
            if (index >= 0) {
                activity.visibleItems = items;
                activity.viewerIndex = index;
                activity.showViewer();
            }
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        GalleryActivity activity = this.activity;
        int position = getBindingAdapterPosition();
        if (position == -1) {
            return false;
        }
        ItemInfo info = activity.photoAdapter.getCurrentList().get(position);
        if (info.album != null) {
            return false;
        }
        if (!activity.selectionMode) {
            activity.selectionMode = true;
            activity.selectedIds.clear();
        }
        activity.toggleSelection(info.item);
        return true;
    }
}
