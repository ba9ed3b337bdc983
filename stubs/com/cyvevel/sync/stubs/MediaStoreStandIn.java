package com.cyvevel.sync.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have: the
 * files table of external storage with the columns the app reads, in an in-memory SQLite database.
 * It serves content://media/external/file, .../images/media and .../video/media (each also with
 * /ID): insert (media_type from the collection), query (SQL selection and sort order from the query
 * arguments; trashed rows only with QUERY_ARG_MATCH_TRASHED), update (is_trashed), delete (the row
 * and its file), and reading the file. Changes are announced on the item and on the files
 * collection, as the real provider does. Tests put photos and videos in with ContentResolver.insert.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a fresh, empty media store for the running test. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _data TEXT,"
                + " mime_type TEXT, date_modified INTEGER, _size INTEGER, media_type INTEGER,"
                + " is_trashed INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** The rows a URI names: one item, or a whole collection (images and videos by media_type). */
    private static String where(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            return "_id = ?";
        }
        String path = uri.getPath();
        if (path.contains("/images/")) return "media_type = 1";
        if (path.contains("/video/")) return "media_type = 3";
        return "1";
    }

    /** The selection arguments of where(uri) (the item's id, if it names one), then the caller's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return selectionArgs;
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = last;
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    private static String and(String selection, String more) {
        return more == null || more.isEmpty() ? selection : "(" + selection + ") AND (" + more + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        Bundle queryArgs = args != null ? args : Bundle.EMPTY;
        int match = queryArgs.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE);
        String trashed = match == MediaStore.MATCH_ONLY ? "is_trashed = 1"
                : match == MediaStore.MATCH_INCLUDE ? "1" : "is_trashed = 0";
        String selection = and(and(where(uri), trashed), queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION));
        return db.query("files", projection, selection,
                args(uri, queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS)), null, null,
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return query(uri, projection, args, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = uri.getPath();
        if (!row.containsKey("media_type")) {
            row.put("media_type", path.contains("/video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : path.contains("/images/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        }
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (!row.containsKey("_display_name")) row.put("_display_name", file.getName());
            if (!row.containsKey("_size")) row.put("_size", file.length());
            if (!row.containsKey("date_modified")) row.put("date_modified", file.lastModified() / 1000);
        }
        long id = db.insertOrThrow("files", null, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        changed(item);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = db.update("files", values, and(where(uri), selection), args(uri, selectionArgs));
        if (rows > 0) changed(uri);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String rows = and(where(uri), selection);
        try (Cursor cursor = db.query("files", new String[] {"_data"}, rows, args(uri, selectionArgs), null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) new File(cursor.getString(0)).delete();
            }
        }
        int count = db.delete("files", rows, args(uri, selectionArgs));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = db.query("files", new String[] {"_data"}, where(uri), args(uri, null), null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = db.query("files", new String[] {"mime_type"}, where(uri), args(uri, null), null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void changed(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        resolver.notifyChange(MediaStore.Files.getContentUri("external"), null);
    }
}
