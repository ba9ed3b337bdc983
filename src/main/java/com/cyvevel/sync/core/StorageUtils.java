/*
 * Static helpers for shared storage and small pieces of saved app state. They cover where the
 * storage roots are and whether they can be read, the favourite folders and display size in
 * "sync_file_settings", and comparison of settings values. They also handle form and query
 * encoding, and whether the app's accessibility service is enabled. Nothing is cached: each call
 * reads the file system, the system settings or the preferences anew, so results follow changes
 * made elsewhere, such as SettingsAction editing the favourite set.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shared storage: where it is, whether the app may read it, and the saved favourite folders. */
public final class StorageUtils {
    private StorageUtils() {}

    /**
     * True for the shared storage root (/storage/emulated/0) and everything below it. Paths are
     * compared in canonical form, so a symlink or ".." cannot lead out of it.
     */
    public static boolean isPublicStorage(File file) {
        try {
            // Both sides are resolved so their prefixes can be compared; an IOException while
            // resolving gives false.
            String root = Environment.getExternalStorageDirectory().getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as /storage/emulated/01 does not
            // count as lying inside /storage/emulated/0.
            return path.equals(root) || path.startsWith(root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * All-files access on API 30+, or (below 29, or with legacy storage) a root that can be
     * listed: the same test as MainActivity's inline checks.
     */
    public static boolean hasStorageAccess() {
        int sdk = Build.VERSION.SDK_INT;
        // A null from listFiles means the root could not be listed, which counts as no access.
        return sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                && Environment.getExternalStorageDirectory().listFiles() != null;
    }

    /**
     * The shared storage root first, then every other readable volume under /storage (SD cards,
     * USB drives); "emulated" and "self" only repeat the first.
     */
    public static ArrayList storageRoots() {
        ArrayList roots = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        roots.add(primary);
        // listFiles returns null when /storage cannot be read; then only the primary root is
        // returned.
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                // File.equals compares paths, so the primary root is skipped here only when it
                // appears under this exact path.
                if (!name.equals("emulated") && !name.equals("self") && volume.isDirectory() && volume.canRead()
                        && !volume.equals(primary)) {
                    roots.add(volume);
                }
            }
        }
        return roots;
    }

    /** "/a/b/c.txt" gives root "/" and the segments a, b, c.txt; a relative path has root "". */
    public static FilePathComponents toComponents(File file) {
        String path = file.getPath();
        // Only one leading separator is taken as the root. "//a" gives root "/" and the segments
        // "" and a.
        int rootLength = path.startsWith(File.separator) ? 1 : 0;
        String rest = path.substring(rootLength);
        ArrayList segments = new ArrayList<>();
        // An empty rest gives no segments rather than one empty segment.
        if (!rest.isEmpty()) {
            for (String name : rest.split(java.util.regex.Pattern.quote(File.separator))) {
                segments.add(new File(name));
            }
        }
        return new FilePathComponents(new File(path.substring(0, rootLength)), segments);
    }

    /**
     * The folders saved under "favorite_paths" in "sync_file_settings" that still exist, by path.
     */
    public static List favoriteDirectories(Context context) {
        // Saved folders that no longer exist are skipped here, but they stay in the preferences.
        Set<String> stored = context.getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE).getStringSet("favorite_paths", null);
        ArrayList directories = new ArrayList<>();
        if (stored != null) {
            for (String path : stored) {
                File directory = new File(path);
                if (directory.isDirectory()) {
                    directories.add(directory);
                }
            }
        }
        // File ordering is by path, so the result is in path order whatever order the stored set
        // returned.
        Collections.sort(directories);
        return directories;
    }

    /** The saved display size ("display_size" in "sync_file_settings"), STANDARD when unset or unknown. */
    public static DisplaySize displaySize(Context context) {
        // The stored key is matched against each DisplaySize.key; a key matching none falls
        // through to STANDARD.
        String key = context.getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE).getString("display_size", "standard");
        for (DisplaySize size : DisplaySize.values()) {
            if (size.key.equals(key)) {
                return size;
            }
        }
        return DisplaySize.STANDARD;
    }

    /**
     * Equality of two settings values as AccountSettingsSync compares them: numbers by value (a
     * stored 2 equals a received 2.0), arrays by their JSON text, anything else by equals.
     */
    public static boolean valuesEqual(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            // Comparing as doubles makes an Integer 2 equal to a Double 2.0.
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        if (first instanceof org.json.JSONArray && second instanceof org.json.JSONArray) {
            // Arrays compare by their text, so the same elements in a different order count as
            // different.
            return first.toString().equals(second.toString());
        }
        // Two nulls are equal, and a number paired with a non-number goes through equals.
        return first == null ? second == null : first.equals(second);
    }

    /** url with the entries as a URL-encoded query, after "?" or, if url has one, "&". */
    public static String withQuery(String url, Map query) {
        StringBuilder builder = new StringBuilder(url);
        builder.append(url.indexOf('?') >= 0 ? '&' : '?');
        builder.append(new String(encodeForm(query), java.nio.charset.StandardCharsets.UTF_8));
        return builder.toString();
    }

    /**
     * True while the system has ScreenshotAccessibilityService switched on (the enabled services
     * list of the accessibility settings), so it is connected or about to be.
     */
    public static boolean isAccessibilityConnected(Context context) {
        // The setting holds flattened component names separated by colons, or null when no service
        // is enabled.
        String enabled = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        android.content.ComponentName own = new android.content.ComponentName(context, com.cyvevel.sync.ScreenshotAccessibilityService.class);
        for (String name : enabled.split(":")) {
            // unflattenFromString gives null for a malformed entry; equals with null is false, so
            // such entries never match.
            if (own.equals(android.content.ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    /** The entries as application/x-www-form-urlencoded UTF-8 bytes. */
    public static byte[] encodeForm(Map form) {
        StringBuilder builder = new StringBuilder();
        for (Object item : form.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            // Pairs come out in the map's own iteration order.
            if (builder.length() > 0) builder.append('&');
            // String.valueOf turns a null key or value into the text "null" before encoding.
            builder.append(java.net.URLEncoder.encode(String.valueOf(entry.getKey()), java.nio.charset.StandardCharsets.UTF_8))
                    .append('=')
                    .append(java.net.URLEncoder.encode(String.valueOf(entry.getValue()), java.nio.charset.StandardCharsets.UTF_8));
        }
        return builder.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
