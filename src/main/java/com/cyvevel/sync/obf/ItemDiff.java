/*
 * Identity rules for DiffUtil: albums match by folder path, photos by MediaStore id, and an album
 * never matches a photo. Content equality defers to ItemInfo.equals, which also compares count and
 * the selected flag.
 */
package com.cyvevel.sync.obf;

import androidx.recyclerview.widget.DiffUtil;

/**
 * A cell stays the same cell while it shows the same photo or album; it is rebound when anything
 * it shows changed.
 */
public final class ItemDiff extends DiffUtil.ItemCallback<ItemInfo> {
    @Override
    public final boolean areItemsTheSame(ItemInfo oldItem, ItemInfo newItem) {
        return oldItem.album != null ? oldItem.album.equals(newItem.album) : newItem.album == null && oldItem.item.id.equals(newItem.item.id);
    }

    @Override
    public final boolean areContentsTheSame(ItemInfo oldItem, ItemInfo newItem) {
        return oldItem.equals(newItem);
    }
}
