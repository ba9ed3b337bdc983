/*
 * Runs one button press of the settings or membership screen, chosen by kind. Kinds 0 and 1 edit
 * the favourite-path set in the "sync_file_settings" preferences and then rebuild the settings
 * screen. Kind 2 starts SyncMembershipActivity, and any other value finishes the activity. invoke
 * returns Unit.INSTANCE in every case.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyvevel.sync.SettingsActivity;
import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.SyncMembershipActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings and membership screens' buttons: 0 adds path to the favourites, 1 removes it, 2
 * opens the membership screen, 3 goes back.
 */
public final class SettingsAction implements ActionCallback {
    public final SwipeBackActivity activity;
    public final int kind;
    public final String path;

    public SettingsAction(SwipeBackActivity activity, int kind, String path) {
        this.activity = activity;
        this.kind = kind;
        this.path = path;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
            case 1: {
                // This is the same preferences file and key that StorageUtils.favoriteDirectories
                // reads, so a change made here shows up there on its next call.
                SharedPreferences settings = activity.getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE);
                Set<String> stored = settings.getStringSet("favorite_paths", null);
                // SharedPreferences forbids changing the set it returns, so a copy is taken.
                HashSet<String> favorites = stored != null ? new HashSet<>(stored) : new HashSet<>();
                if (this.kind == 0) {
                    favorites.add(path);
                } else {
                    favorites.remove(path);
                }
                // apply writes in the background. Adding a path that is already present, or
                // removing one that is absent, leaves the set as it was, but the set is still
                // written.
                settings.edit().putStringSet("favorite_paths", favorites).apply();
                ((SettingsActivity) activity).buildUi();
                break;
            }
            case 2:
                activity.startActivity(new Intent(activity, SyncMembershipActivity.class));
                break;
            // Kind 3 and any unknown kind land here.
            default:
                activity.finish();
                break;
        }
        return Unit.INSTANCE;
    }
}
