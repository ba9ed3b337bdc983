/*
 * Reacts to preference changes by kind: kind 0 refreshes the screenshot screen, and any other kind
 * may schedule a settings upload.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.ScreenshotActivity;

public final class PreferenceChangeListener implements
        android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final Object target;
    @Override public final void onSharedPreferenceChanged(
            android.content.SharedPreferences prefs, String key) {
        switch (this.kind) {
            case 0:
            ((ScreenshotActivity) this.target).updateUi();
            break;
            default: {
            AccountSettingsSync sync = (AccountSettingsSync) this.target;
            // Schedules an upload 750 ms ahead only for a non-null key found in the schema while
            // sync runs, so changes made while remote settings are applied schedule nothing.
            if (!sync.applyingRemoteSettings && key != null && sync.schema.has(key)
                    && sync.syncRunning) {
                sync.scheduleUpload(750L);
            }
            }
            break;
        }
    }
    public PreferenceChangeListener(int kind, Object target) { this.kind = kind; this.target = target; }
}
