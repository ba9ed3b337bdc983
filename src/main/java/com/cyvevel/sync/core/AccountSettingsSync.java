/*
 * Keeps a set of account settings, defined by a JSON schema asset, in a SharedPreferences file and
 * converts them to and from JSON. The constructor loads the schema and the name of the prefs file,
 * opens a second prefs file for sync state, and registers a change listener on the settings file.
 * readAccountSettings builds a JSON snapshot with schema defaults filled in. applyAccountSettings
 * writes the incoming values that differ from that snapshot, typed per the schema, and raises a
 * flag while the edit is applied. scheduleUpload posts a debounced upload task on the main thread.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cyvevel.sync.SyncApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountSettingsSync {
    public final ClientHolder remoteStore;
    public final ClientHolder localStore;
    public final SyncCallback callback;
    public final JSONObject schema;
    public final SharedPreferences prefs;
    public final SharedPreferences syncPrefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * scheduleUpload removes and reposts this same instance, so it must stay one object for
     * removeCallbacks to find the pending run.
     */
    public final DispatchTask uploadRunnable = new DispatchTask(14, this);
    // Kept here: SharedPreferences holds its listeners only weakly.
    public final PreferenceChangeListener preferenceListener = new PreferenceChangeListener(1, this);
    public boolean pendingUpload;
    /**
     * True only while applyAccountSettings calls editor.apply(), and reset even if that call
     * throws.
     */
    public boolean applyingRemoteSettings;
    /**
     * While false, scheduleUpload posts nothing.
     */
    public boolean syncRunning;

    public AccountSettingsSync(SyncApplication syncApplication, ClientHolder remoteStore, ClientHolder localStore, SyncCallback callback) {
        this.remoteStore = remoteStore;
        this.localStore = localStore;
        this.callback = callback;
        try {
            InputStream input = syncApplication.getAssets().open("account-settings-schema.json");
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    // All bytes are collected before one UTF-8 decode, so a multi-byte character
                    // split across two 4096-byte reads still decodes correctly.
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    } else {
                        output.write(buffer, 0, read);
                    }
                }
                // The schema asset must hold a "com.cyvevel.sync" object with "fields" and a
                // "prefs" file name. Any read or parse failure aborts construction.
                JSONObject config = new JSONObject(output.toString("UTF-8")).getJSONObject("com.cyvevel.sync");
                this.schema = config.getJSONObject("fields");
                this.prefs = syncApplication.getSharedPreferences(config.getString("prefs"), Context.MODE_PRIVATE);
            } catch (Throwable th) {
                // This mirrors try-with-resources: a close failure is attached as suppressed, so
                // the original error is the one that gets wrapped below.
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            input.close();
        } catch (Exception e) {
            throw new IllegalStateException("Account settings schema unavailable", e);
        }
        // This file has a fixed name and is separate from the schema-named settings file.
        this.syncPrefs = syncApplication.getSharedPreferences("oww_account_settings_sync", Context.MODE_PRIVATE);
        // Registration comes last because prefs is assigned only once the schema has parsed.
        this.prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    /**
     * Only keys that are in the schema and also in settings are considered, and extra incoming
     * keys are ignored. Returns the keys actually written. An empty input writes nothing except a
     * still-applied empty edit.
     */
    public final HashSet applyAccountSettings(JSONObject settings) {
        try {
            JSONObject current = readAccountSettings();
            SharedPreferences.Editor editor = this.prefs.edit();
            HashSet changed = new HashSet();
            Iterator<String> keys = schema.keys();
            while (true) {
                if (!keys.hasNext()) {
                    break;
                }
                String key = keys.next();
                if (settings.has(key)) {
                    Object value = settings.get(key);
                    // Values are compared with the current snapshot, defaults included, so sending
                    // a value equal to a field's default writes nothing.
                    if (!StorageUtils.valuesEqual(current.opt(key), value)) {
                        String type = schema.getJSONObject(key).getString("type");
                        // Each value is coerced by its declared type: an "integer" field given 3.7
                        // stores 3, and a "number" field is stored as a float. Any String is
                        // stored as a string whatever the type. Any other mismatched value is
                        // skipped and not reported as changed.
                        if ("boolean".equals(type) && (value instanceof Boolean)) {
                            editor.putBoolean(key, ((Boolean) value).booleanValue());
                        } else if ("integer".equals(type) && (value instanceof Number)) {
                            editor.putInt(key, ((Number) value).intValue());
                        } else if ("number".equals(type) && (value instanceof Number)) {
                            editor.putFloat(key, ((Number) value).floatValue());
                        } else if ("paths".equals(type) && (value instanceof JSONArray)) {
                            // The array becomes a set, so duplicates collapse and order is lost;
                            // ["b","a","a"] is stored as {a, b}.
                            HashSet<String> paths = new HashSet<>();
                            JSONArray array = (JSONArray) value;
                            for (int i = 0; i < array.length(); i++) {
                                paths.add(array.getString(i));
                            }
                            editor.putStringSet(key, paths);
                        } else if (value instanceof String) {
                            editor.putString(key, (String) value);
                        } else {
                            continue;
                        }
                        changed.add(key);
                    }
                }
            }
            // This flag is written in the same edit but is not added to the returned set.
            if (changed.contains("home_layout")) {
                editor.putBoolean("home_layout_user_choice", true);
            }
            this.applyingRemoteSettings = true;
            try {
                editor.apply();
                this.applyingRemoteSettings = false;
                return changed;
            } catch (Throwable th) {
                this.applyingRemoteSettings = false;
                throw th;
            }
        } catch (Throwable thrown) {
            // Rethrows JSON errors unchanged instead of wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    public final void scheduleUpload(long delayMillis) {
        // Cancelling first means repeated calls leave one pending run, fired delayMillis ms after
        // the last call. When sync is not running, the call only cancels.
        this.mainHandler.removeCallbacks(this.uploadRunnable);
        if (this.syncRunning) {
            this.mainHandler.postDelayed(this.uploadRunnable, delayMillis);
        }
    }

    public final JSONObject readAccountSettings() {
        JSONObject settings = new JSONObject();
        try {
            Iterator<String> keys = schema.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject field = schema.getJSONObject(key);
                // A value missing from the file falls back to the schema's "default", and a
                // missing default throws, which is wrapped below.
                Object value = this.prefs.getAll().get(key);
                if (value instanceof Set) {
                    // Sorting through TreeSet gives a stable order: a stored {b, a} becomes
                    // ["a","b"], so snapshots of equal sets compare the same.
                    value = new JSONArray(new TreeSet((Set) value));
                }
                if (value == null) {
                    value = field.get("default");
                }
                settings.put(key, value);
            }
            return settings;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
