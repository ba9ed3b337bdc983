/*
 * An ActionCallback bound to a TransferActivity and an action id. invoke dispatches on the id and
 * always returns Unit.INSTANCE. Action 3 asks for storage access. On Android R and later, without
 * legacy storage, it opens the all-files-access settings, trying the app-specific screen first,
 * then the general one, and shows a toast if neither opens. On Q without legacy storage it
 * requests read permission only. Otherwise it requests read and write. Action 0 starts a session.
 * Action 1 returns to MainActivity with the storage directory and finishes. Any other id just
 * finishes the activity.
 */
package com.cyvevel.sync.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.TransferActivity;

import java.io.File;
import java.util.List;

public final class TransferActions implements ActionCallback {
    public final int actionId;
    public final TransferActivity activity;

    public TransferActions(TransferActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (actionId) {
            case 3:

                int sdkVersion = Build.VERSION.SDK_INT;
                // On Q or later with legacy storage still in effect, this falls through to the
                // older read-and-write request.
                if (sdkVersion >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {

                    if (sdkVersion >= Build.VERSION_CODES.R) {
                        List<Intent> intents = ListUtils.listOf(new Intent[]{
                                new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + activity.getPackageName())),
                                new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
                        });
                        // outcome stays null if no intent runs, which also leads to the toast.
                        Object outcome = null;
                        if (!intents.isEmpty()) {
                            for (Intent intent : intents) {
                                try {
                                    // If startActivity throws, for example because no screen
                                    // handles the intent, the error is recorded as a Failure and
                                    // the next intent is tried.
                                    activity.startActivity(intent);
                                    outcome = unit;
                                } catch (Throwable e) {
                                    outcome = new Failure(e);
                                }
                                if (!(outcome instanceof Failure)) {
                                    break;
                                }
                            }
                        }
                        // 没有任何设置页可以打开时提示
                        if (outcome != unit) {
                            Toast.makeText(activity, "此系统需要设备管理员授予文件访问权限", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        // Both permission branches use the same request code, 1201.
                        activity.requestPermissions(permissions, 1201);
                    }
                } else {
                    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                    activity.requestPermissions(permissions, 1201);
                }
                return unit;
            case 0:
                activity.startSession();
                return unit;
            case 1:
                // Without a set storageDir, the default is a "Sync" folder under the public
                // Downloads directory.
                File storagePath = activity.storageDir != null ? activity.storageDir : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sync");

                Intent intent = new Intent(activity, MainActivity.class); // 返回 Sync 下载页面(MainActivity)
                intent.putExtra("open_directory", storagePath.getPath());
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
                // delivers the extra to it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                return unit;
            case 2:

                // Action 2 behaves the same as the default branch.
                activity.finish();
                return unit;
            default:

                activity.finish();
                return unit;
        }
    }
}
