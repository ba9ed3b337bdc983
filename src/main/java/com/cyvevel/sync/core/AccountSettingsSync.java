package com.cyvevel.sync.core;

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
    public final DispatchTask uploadRunnable = new DispatchTask(14, this);
    // Kept here: SharedPreferences holds its listeners only weakly.
    public final PreferenceChangeListener preferenceListener = new PreferenceChangeListener(1, this);
    public boolean pendingUpload;
    public boolean applyingRemoteSettings;
    public boolean syncRunning;

    public AccountSettingsSync(SyncApplication syncApplication, ClientHolder holder, ClientHolder holder2, SyncCallback syncCallback) {
        this.remoteStore = holder;
        this.localStore = holder2;
        this.callback = syncCallback;
        try {
            InputStream inputStreamOpen = syncApplication.getAssets().open("account-settings-schema.json");
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[4096];
                while (true) {
                    int i = inputStreamOpen.read(bArr);
                    if (i < 0) {
                        break;
                    } else {
                        byteArrayOutputStream.write(bArr, 0, i);
                    }
                }
                // The schema asset must hold a "com.cyvevel.sync" object with "fields" and a
                // "prefs" file name. Any read or parse failure aborts construction.
                JSONObject jSONObject = new JSONObject(byteArrayOutputStream.toString("UTF-8")).getJSONObject("com.cyvevel.sync");
                this.schema = jSONObject.getJSONObject("fields");
                this.prefs = syncApplication.getSharedPreferences(jSONObject.getString("prefs"), 0);
            } catch (Throwable th) {
                if (inputStreamOpen != null) {
                    try {
                        inputStreamOpen.close();
                    } catch (Throwable th2) {
                        // A failure while closing is attached to the original error, so the
                        // original error is the one rethrown.
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            inputStreamOpen.close();
        } catch (Exception e) {
            throw new IllegalStateException("Account settings schema unavailable", e);
        }
        this.syncPrefs = syncApplication.getSharedPreferences("oww_account_settings_sync", 0);
        this.prefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    public final HashSet triggerUpload(JSONObject jSONObject) {
        try {
            JSONObject jSONObjectReadAccountSettings = readAccountSettings();
            SharedPreferences.Editor editorEdit = this.prefs.edit();
            HashSet hashSet = new HashSet();
            JSONObject jSONObject2 = this.schema;
            Iterator<String> itKeys = jSONObject2.keys();
            while (true) {
                boolean z = itKeys.hasNext();
                if (!z) {
                    break;
                }
                String next = itKeys.next();
                if (jSONObject.has(next)) {
                    Object obj = jSONObject.get(next);
                    // Values equal to the current value, or to the schema default for an unset
                    // key, are skipped, so unchanged keys are neither rewritten nor returned.
                    if (!StorageUtils.valuesEqual(jSONObjectReadAccountSettings.opt(next), obj)) {
                        String string = jSONObject2.getJSONObject(next).getString("type");
                        if ("boolean".equals(string) && (obj instanceof Boolean)) {
                            editorEdit.putBoolean(next, ((Boolean) obj).booleanValue());
                        } else if ("integer".equals(string) && (obj instanceof Number)) {
                            // The value is truncated, so 2.7 is stored as 2.
                            editorEdit.putInt(next, ((Number) obj).intValue());
                        } else if ("number".equals(string) && (obj instanceof Number)) {
                            editorEdit.putFloat(next, ((Number) obj).floatValue());
                        } else if ("paths".equals(string) && (obj instanceof JSONArray)) {
                            HashSet<String> hashSet2 = new HashSet<>();
                            JSONArray jSONArray = (JSONArray) obj;
                            for (int i = 0; i < jSONArray.length(); i++) {
                                // Duplicate paths collapse into one set entry.
                                hashSet2.add(jSONArray.getString(i));
                            }
                            editorEdit.putStringSet(next, hashSet2);
                        } else if (obj instanceof String) {
                            editorEdit.putString(next, (String) obj);
                        } else {
                            // A value of another type is dropped and its key is left out of the
                            // returned set.
                            continue;
                        }
                        hashSet.add(next);
                    }
                }
            }
            // A changed layout is recorded as the user's own choice.
            if (hashSet.contains("home_layout")) {
                editorEdit.putBoolean("home_layout_user_choice", true);
            }
            // The flag is true only while apply() runs, so code reacting to these writes during
            // that call can tell they were applied here rather than made by the user.
            this.applyingRemoteSettings = true;
            try {
                editorEdit.apply();
                this.applyingRemoteSettings = false;
                return hashSet;
            } catch (Throwable th) {
                this.applyingRemoteSettings = false;
                throw th;
            }
        } catch (Throwable thrown) {
            // Rethrows JSONException and other checked exceptions without wrapping them.
            throw sneakyThrow(thrown);
        }
    }

    public final void scheduleUpload(long j) {
        // Cancelling first means repeated calls leave one pending run, fired j ms after the last
        // call. When sync is not running, the call only cancels.
        this.mainHandler.removeCallbacks(this.uploadRunnable);
        if (this.syncRunning) {
            this.mainHandler.postDelayed(this.uploadRunnable, j);
        }
    }

    public final JSONObject readAccountSettings() {
        JSONObject jSONObjectOptJSONObject = this.schema;
        JSONObject jSONObject = new JSONObject();
        try {
            Iterator<String> itKeys = jSONObjectOptJSONObject.keys();
            while (itKeys.hasNext()) {
                String next = itKeys.next();
                JSONObject jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.getJSONObject(next);
                Object obj = this.prefs.getAll().get(next);
                if (obj instanceof Set) {
                    // Sets are sorted so equal sets always produce the same array order when
                    // compared.
                    obj = new JSONArray(new TreeSet((Set) obj));
                }
                if (obj == null) {
                    // A schema field without "default" throws here, which surfaces as
                    // IllegalStateException.
                    obj = jSONObjectOptJSONObject2.get("default");
                }
                jSONObject.put(next, obj);
            }
            return jSONObject;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
