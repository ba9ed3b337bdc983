/*
 * Immutable cell value whose equality compares the item's cache key rather than the MediaItem
 * object. A photo rebuilt by a new query with an unchanged uri, date and size therefore counts as
 * the same content.
 */
package com.cyvevel.sync.obf;

import java.util.Objects;

/**
 * One cell of the grid: a photo (album null) or an album (album holds its folder, item its newest
 * photo as cover, count its size). Equal cells are not rebound.
 */
public final class ItemInfo {
    public final MediaItem item;
    public final String album;
    public final int count;
    public final boolean selected;

    public ItemInfo(MediaItem item, String album, int count, boolean selected) {
        this.item = item;
        this.album = album;
        this.count = count;
        this.selected = selected;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof ItemInfo)) {
            return false;
        }
        ItemInfo info = (ItemInfo) other;
        // item must be non-null on both sides; equals and hashCode use the same four values, so
        // they agree.
        return this.item.getKey().equals(info.item.getKey()) && Objects.equals(this.album, info.album)
                && this.count == info.count && this.selected == info.selected;
    }

    public final int hashCode() {
        return Objects.hash(this.item.getKey(), this.album, this.count, this.selected);
    }
}
