/*
 * Two-step media load. The I/O step runs the MediaStore queries under the caller's cancellation
 * signal and wraps either both lists or the thrown error. It then posts a new LoadTask carrying
 * the same token to the main handler. The main step drops stale results by comparing that token
 * with loadToken, clears the loading state, and either shows the error note or stores the lists
 * and the favourite ids from preferences before refreshing.
 */
package com.cyvevel.sync.obf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.view.View;

import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.Pair;
import com.cyvevel.sync.gallery.GalleryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Kind 5 reads the photos and videos of MediaStore, newest first, and those in "recently
 * deleted" (API 30+), on the I/O thread; kind 6 hands them to the activity on the main thread,
 * if the load is still the newest (token).
 */
public final class LoadTask implements Runnable {
    public final GalleryActivity activity;
    public final Object value;
    public final int token;
    public final int kind;

    public LoadTask(GalleryActivity activity, Object value, int token, int kind) {
        this.activity = activity;
        this.value = value;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 5) {
            CancellationSignal signal = (CancellationSignal) this.value;
            Object result;
            try {
                ContentResolver resolver = this.activity.getContentResolver();
                // Below API 30 the trash list is empty and its query is never sent.
                List trash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? query(resolver, true, signal) : Collections.emptyList();
                result = new Pair(query(resolver, false, signal), trash);
            } catch (Throwable e) {
                result = new Failure(e);
            }
            this.activity.mainHandler.post(new LoadTask(this.activity, result, this.token, 6));
            return;
        }
        // A newer load has started, or the activity is gone: this result is dropped without
        // touching the loading state, which the newer load owns.
        if (this.token != this.activity.loadToken || this.activity.isDestroyed()) {
            return;
        }
        this.activity.loading = false;
        this.activity.loadSignal = null;
        if (this.value instanceof Failure) {
            this.activity.progressBar.setVisibility(View.GONE);
            this.activity.noteView.setText("\u65e0\u6cd5\u8bfb\u53d6\u76f8\u518c");
            this.activity.noteView.setVisibility(View.VISIBLE);
            return;
        }
        Pair lists = (Pair) this.value;
        this.activity.allItems = (List) lists.first;
        this.activity.trashItems = (List) lists.second;
        // Copied into a new set, so the activity can change it without altering the set returned
        // by SharedPreferences.
        this.activity.favoriteIds = new LinkedHashSet(this.activity.getSharedPreferences("gallery", Context.MODE_PRIVATE)
                .getStringSet("favorites", Collections.emptySet()));
        this.activity.refreshUi();
    }

    public static List query(ContentResolver resolver, boolean trashed, CancellationSignal signal) {
        Bundle args = new Bundle();
        // media_type 1 is an image, 3 a video.
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "media_type IN (1, 3)");
        // Both lists come back newest first by modification time.
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date_modified DESC");
        if (trashed) {
            // MATCH_ONLY returns trashed rows only; without it, trashed rows are left out.
            args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY);
        }
        ArrayList items = new ArrayList();
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"_id", "_display_name",
                "_data", "mime_type", "date_modified", "_size", "media_type"}, args, signal);
        // A null cursor counts as no items.
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Column 6 is media_type. The uri is built under the video or images collection so
                // that it matches the item's kind.
                boolean video = cursor.getInt(6) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                String path = cursor.getString(2);
                // _data may be null; the folder is then empty and the name needs a fallback.
                String parent = path == null ? null : new File(path).getParent();
                String name = cursor.getString(1);
                String mimeType = cursor.getString(3);
                Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // Fallbacks: the name comes from the path's last segment or is empty, and a
                // missing mime type is derived from the media type.
                items.add(new MediaItem(String.valueOf(id), uri, name != null ? name : path != null ? new File(path).getName() : "",
                        parent != null ? parent : "", mimeType != null ? mimeType : video ? "video/*" : "image/*",
                        cursor.getLong(4), cursor.getLong(5)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
