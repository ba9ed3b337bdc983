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

/**
 * Each instance runs one fixed action chosen by actionId. Unknown ids finish the activity, like 2.
 */
public final class TransferActions implements ActionCallback {
    public final int actionId;
    public final TransferActivity activity;

    public TransferActions(TransferActivity transferActivity, int action) {
        this.actionId = action;
        this.activity = transferActivity;
    }

    @Override
    public final Object invoke() {
        int actionId = this.actionId;
        Unit unit = Unit.INSTANCE;
        TransferActivity activity = this.activity;
        switch (actionId) {
            case 3:
                int i = TransferActivity.PROGRESS_MAX;
                int sdkVersion = Build.VERSION.SDK_INT;
                int permission2TargetSdk = 29;
                // Below API 29, or with legacy external storage, requesting read and write is
                // enough.
                if (sdkVersion >= permission2TargetSdk && !Environment.isExternalStorageLegacy()) {

                    int permission1TargetSdk = 30;
                    // From API 30 all-files access can only be granted in settings, not through
                    // requestPermissions. The app-specific screen is tried first, then the general
                    // list.
                    if (sdkVersion >= permission1TargetSdk) {
                        List<Intent> intents = ListUtils.listOf(new Intent[]{
                                new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:" + activity.getPackageName())),
                                new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
                        });
                        Object obj = null;
                        if (!intents.isEmpty()) {
                            for (Intent intent : intents) {
                                // startActivity throws when nothing handles the intent. The
                                // failure is kept and the next intent is tried.
                                try {
                                    activity.startActivity(intent);
                                    obj = unit;
                                } catch (Throwable e) {
                                    obj = new Failure(e);
                                }
                                if (!(obj instanceof Failure)) {
                                    break;
                                }
                            }
                        }
                        // 没有任何设置页可以打开时提示
                        if (obj != unit) {
                            Toast.makeText(activity, "此系统需要设备管理员授予文件访问权限", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On API 29 without legacy storage, only read permission is requested.
                        String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                        // The result returns to the activity under request code 1201.
                        activity.requestPermissions(permissions, 1201);
                    }
                } else {
                    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                    activity.requestPermissions(permissions, 1201);
                }
                return unit;
            case 0:
                int j = TransferActivity.PROGRESS_MAX;
                activity.startSession();
                return unit;
            case 1:
                // With no storageDir set, falls back to Download/Sync in public storage.
                File storagePath = activity.storageDir != null ? activity.storageDir : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sync");

                Intent intent = new Intent(activity, MainActivity.class); // 返回 Sync 下载页面(MainActivity)
                intent.putExtra("open_directory", storagePath.getPath());
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes activities
                // above it, instead of creating a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                return unit;
            case 2:
                int k = TransferActivity.PROGRESS_MAX;
                activity.finish();
                return unit;
            default:
                int l = TransferActivity.PROGRESS_MAX;
                activity.finish();
                return unit;
        }
    }
}
