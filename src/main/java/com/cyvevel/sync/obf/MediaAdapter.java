/*
 * ListAdapter that builds each cell in code: a padded FrameLayout holding a centre-cropped
 * thumbnail and a single-line label pinned to the bottom. Cell height comes from the grid's width
 * when a holder is created. Binding sets the label and content description, then asks the shared
 * ImageLoader for a thumbnail; an album cell shows its cover item's thumbnail.
 */
package com.cyvevel.sync.obf;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevel.sync.gallery.GalleryActivity;

import java.io.File;

/**
 * The grid's cells: square photos, three to a row (view type 1), and albums, two to a row with
 * their name and size (view type 0).
 */
public final class MediaAdapter extends ListAdapter<ItemInfo, ImageHolder> {
    public final GalleryActivity activity;

    public MediaAdapter(GalleryActivity activity) {
        super(new ItemDiff());
        this.activity = activity;
    }

    @Override
    public final int getItemViewType(int position) {
        // The view type decides the column count used for the cell height.
        return getItem(position).album == null ? 1 : 0;
    }

    @Override
    public final ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Example: a 454 px wide grid with no padding gives 151 px photo cells and 227 px album
        // cells.
        int size = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / (viewType == 1 ? 3 : 2);
        FrameLayout cell = new FrameLayout(this.activity);
        cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, size));
        // 2 dp on every side leaves a 4 dp gap between neighbouring cells.
        cell.setPadding(this.activity.dp(2), this.activity.dp(2), this.activity.dp(2), this.activity.dp(2));
        ImageView thumb = new ImageView(this.activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(Color.rgb(29, 32, 38));
        cell.addView(thumb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView label = this.activity.createTextView("", 10.0f);
        label.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
        label.setMaxLines(1);
        cell.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return new ImageHolder(cell, thumb, label, this.activity);
    }

    @Override
    public final void onBindViewHolder(ImageHolder holder, int position) {
        ItemInfo info = getItem(position);
        MediaItem item = info.item;
        if (info.album != null) {
            String name = new File(info.album).getName();
            holder.label.setText(name + " (" + info.count + ")");
            holder.thumb.setContentDescription(name);
        } else {
            // A photo's label shows a selection mark, else a video mark, else nothing.
            holder.label.setText(info.selected ? "\u2713" : item.isVideo() ? "\u25b6" : "");
            holder.thumb.setContentDescription(item.name);
        }
        // Always a thumbnail, never a full image; load cancels a recycled holder's older load for
        // this view.
        this.activity.imageLoader.load(holder.thumb, item, false, null);
    }
}
