/*
 * Maps a numeric code, fixed when the object is made, to one step on MainActivity. The steps are
 * starting another screen, moving between its own screens, storing consent, changing the sort
 * order or opening a storage folder. Several branches first check storage access with the same
 * expression and fall back to requestStorageAccess. invoke returns a unit object for every code
 * but 2, which returns a new ScanHistoryStore, so a caller using the result must know which code
 * it built.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.LinearLayout;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.RecordingActivity;
import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.SettingsActivity;
import com.cyvevel.sync.TransferActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.obf.ActivityTask;

import java.io.File;
import java.util.List;

/**
 * One callback type for many UI actions. The action code fixed at construction picks the branch in
 * invoke, and any code without its own case falls to the default branch, which opens the
 * screenshot folder.
 */
public final class MainAction implements ActionCallback {
    /**
     * The activity every branch acts on; it is never replaced after construction.
     */
    public final MainActivity host;

    /**
     * Codes 0 to 28 have their own cases. Code 29, set by the second constructor, and any other
     * value, negative included, go to the default branch.
     */
    public final int action;

    /**
     * Takes the code as given, so a code without a case becomes the screenshot-folder action.
     */
    public MainAction(MainActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    /**
     * The layout argument is ignored. This constructor always gives action 29, so it reaches the
     * default branch.
     */
    public MainAction(LinearLayout layout, MainActivity host) {
        this.action = 29;
        this.host = host;
    }

    /**
     * Runs on the calling thread and changes views and activity state directly; only the reload of
     * code 24 is passed to ioExecutor.
     */
    @Override
    public final Object invoke() {
        // Several codes do the same thing: 0, 7, 19, 23, 27 and 28 press back; 6 and 22 show home;
        // 9 and 11 finish; 16 and 21 show favourites; 17 and 18 show the transfer menu.
        switch (this.action) {
            // onBackPressed is called directly, so the result depends on which screen MainActivity
            // shows at that moment.
            case 0: {
                MainActivity activity = this.host;
                activity.onBackPressed();
                return UnitValue.INSTANCE;
            }
            // Codes 1, 3, 12, 20 and 25 only start another activity with an explicit Intent and
            // add no extras.
            case 1: {
                MainActivity activity = this.host;
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return UnitValue.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.host;
                // Each call makes a new ScanHistoryStore over scan-history in the app's private
                // files directory.
                return new ScanHistoryStore(new File(activity.getFilesDir(), "scan-history"));
            }
            case 3: {
                MainActivity activity = this.host;
                activity.startActivity(new Intent(activity, TransferActivity.class));
                return UnitValue.INSTANCE;
            }
            case 4: {
                MainActivity activity = this.host;
                // With SDK 30 and all-files access the first clause passes. On SDK 28 a non-null
                // listing of the storage root is enough, and on SDK 29 legacy storage must also be
                // on. Every other case leads to the permission request.
                int sdk = Build.VERSION.SDK_INT;
                // Storage is usable with all-files access, or with legacy storage whose root can be listed
                if (!(sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) && Environment.getExternalStorageDirectory().listFiles() != null)) {
                    // Without access this call opens nothing; only the permission request is made.
                    activity.requestStorageAccess();
                } else {
                    File syncDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sync");
                    // exists() is checked first because mkdirs() returns false when the folder is
                    // already there, which would otherwise count as a failure.
                    if (syncDir.exists() || syncDir.mkdirs()) {
                        // The flag is set before openDirectory runs, so it is already in place
                        // while the directory opens.
                        activity.fromDownloads = true;
                        activity.openDirectory(syncDir);
                    } else {
                        // A folder that cannot be created only shows a toast, and fromDownloads
                        // stays unchanged.
                        activity.showToast("无法创建手机同步目录");
                    }
                }
                return UnitValue.INSTANCE;
            }
            case 5: {
                MainActivity activity = this.host;
                // The screen state is updated first, and then the guide layout below replaces the
                // current content.
                activity.pageState = MainScreen.EXPORT_GUIDE;
                // The guide is built afresh on every call from the activity's own title, header
                // and hint helpers, with the four numbered steps in order.
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(activity.titleText("如何导出到手机"), MainActivity.layoutParams(activity, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 12, 6));
                layout.addView(activity.sectionHeader("1. 找到文件"));
                layout.addView(activity.hintText("正常浏览文件，找到要导出的文件。已导入的文件可从“查看已导入文件”打开。"));
                layout.addView(activity.sectionHeader("2. 长按文件"));
                layout.addView(activity.hintText("在文件列表中长按该文件，进入文件详情。"));
                layout.addView(activity.sectionHeader("3. 分享到手机"));
                layout.addView(activity.hintText("点击“分享到手机”，确认分享后等待上传完成。"));
                layout.addView(activity.sectionHeader("4. 手机扫码下载"));
                layout.addView(activity.hintText("用手机扫描手表显示的二维码，在网页中下载文件。"));
                // The back button reuses this class with action 17, which returns to the transfer
                // menu.
                layout.addView(activity.actionButton("返回", false, new MainAction(activity, 17)), activity.buildParams(LinearLayout.LayoutParams.MATCH_PARENT, 40, 14, 18));
                activity.setScreenContent(layout, false);
                return UnitValue.INSTANCE;
            }
            case 6: {
                MainActivity activity = this.host;
                activity.showHome(false);
                return UnitValue.INSTANCE;
            }
            case 7: {
                MainActivity activity = this.host;
                activity.onBackPressed();
                return UnitValue.INSTANCE;
            }
            case 8: {
                MainActivity activity = this.host;
                // commit() writes synchronously, so consent is stored before either the permission
                // request or the home screen follows.
                activity.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).edit().putBoolean("storage_consent_v1_accepted", true).commit();
                // Same storage check as code 4: with access, consent leads straight to the home
                // screen; without it, to the permission request.
                int sdk = Build.VERSION.SDK_INT;
                if (!(sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) && Environment.getExternalStorageDirectory().listFiles() != null)) {
                    // The consent flag is already stored here, so it holds even if access is then
                    // refused.
                    activity.requestStorageAccess();
                } else {
                    activity.showHome(false);
                }
                return UnitValue.INSTANCE;
            }
            case 9: {
                MainActivity activity = this.host;
                activity.finish();
                return UnitValue.INSTANCE;
            }
            case 10: {
                MainActivity activity = this.host;
                // commit() writes synchronously, so acceptance is stored before routing to the
                // first screen.
                activity.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_v2_accepted", true).commit();
                activity.continueStartup();
                return UnitValue.INSTANCE;
            }
            case 11: {
                MainActivity activity = this.host;
                activity.finish();
                return UnitValue.INSTANCE;
            }
            case 12: {
                MainActivity activity = this.host;
                activity.startActivity(new Intent(activity, CloudDriveActivity.class));
                return UnitValue.INSTANCE;
            }
            case 13: {
                MainActivity activity = this.host;
                // Actions 13, 14 and 15 open the DCIM, Documents and Download public folders by
                // name.
                activity.openPublicFolder(Environment.DIRECTORY_DCIM);
                return UnitValue.INSTANCE;
            }
            case 14: {
                MainActivity activity = this.host;
                activity.openPublicFolder(Environment.DIRECTORY_DOCUMENTS);
                return UnitValue.INSTANCE;
            }
            case 15: {
                MainActivity activity = this.host;
                activity.openPublicFolder(Environment.DIRECTORY_DOWNLOADS);
                return UnitValue.INSTANCE;
            }
            case 16: {
                MainActivity activity = this.host;
                activity.showFavorites();
                return UnitValue.INSTANCE;
            }
            case 17: {
                MainActivity activity = this.host;
                activity.showTransferMenu();
                return UnitValue.INSTANCE;
            }
            case 18: {
                MainActivity activity = this.host;
                activity.showTransferMenu();
                return UnitValue.INSTANCE;
            }
            case 19: {
                MainActivity activity = this.host;
                activity.onBackPressed();
                return UnitValue.INSTANCE;
            }
            case 20: {
                MainActivity activity = this.host;
                activity.startActivity(new Intent(activity, RecordingActivity.class));
                return UnitValue.INSTANCE;
            }
            case 21: {
                MainActivity activity = this.host;
                activity.showFavorites();
                return UnitValue.INSTANCE;
            }
            case 22: {
                MainActivity activity = this.host;
                activity.showHome(false);
                return UnitValue.INSTANCE;
            }
            case 23: {
                MainActivity activity = this.host;
                activity.onBackPressed();
                return UnitValue.INSTANCE;
            }
            case 24: {
                MainActivity activity = this.host;
                // Cycle to the next sort mode, wrapping around
                List modes = SortMode.entries;
                // For example, with three modes the last one (ordinal 2) wraps to (2 + 1) % 3 = 0.
                activity.sortMode = (SortMode) modes.get((activity.sortMode.ordinal() + 1) % modes.size());
                // The mode is saved by its constant name, so renaming a SortMode constant changes
                // the stored value.
                activity.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).edit().putString("file_sort_mode", activity.sortMode.name()).apply();
                // A new sort order always starts again from the first page.
                activity.pageIndex = 0;
                // Each re-sort takes a fresh generation number and passes it to the load task,
                // which runs on ioExecutor rather than the calling thread.
                activity.loadGeneration++;
                // The generation is read back after the increment, so the task gets the new
                // number, for example 5 when loadGeneration was 4.
                int generation = activity.loadGeneration;
                // The files and the new mode are taken into locals before the task is queued, so
                // the task works with the values of this moment.
                List files = CollectionUtils.toList(activity.currentFiles);
                SortMode sortMode = activity.sortMode;
                // ActivityTask kind 7 receives the activity, the files, the mode and the
                // generation; this branch does not redraw anything itself.
                activity.ioExecutor.execute(new ActivityTask(activity, files, sortMode, generation, 7));
                return UnitValue.INSTANCE;
            }
            case 25: {
                MainActivity activity = this.host;
                activity.startActivity(new Intent(activity, ScreenshotActivity.class));
                return UnitValue.INSTANCE;
            }
            case 26: {
                MainActivity activity = this.host;
                // For pageIndex 3 the index becomes 2 before loadPage(true) runs, so the load sees
                // the new page.
                int page = activity.pageIndex;
                // On the first page this action does nothing.
                if (page > 0) {
                    activity.pageIndex = page - 1;
                    activity.loadPage(true);
                }
                return UnitValue.INSTANCE;
            }
            case 27: {
                MainActivity activity = this.host;
                activity.onBackPressed();
                return UnitValue.INSTANCE;
            }
            case 28: {
                MainActivity activity = this.host;
                activity.onBackPressed();
                return UnitValue.INSTANCE;
            }
            default: {
                // Every path of this branch returns Unit.INSTANCE rather than UnitValue.INSTANCE,
                // the permission request included.
                MainActivity activity = this.host;
                Unit unit = Unit.INSTANCE;
                int sdk = Build.VERSION.SDK_INT;
                // Same storage-access check as actions 4 and 8. Without access, only the
                // permission request is made.
                if (!(sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) && Environment.getExternalStorageDirectory().listFiles() != null)) {
                    activity.requestStorageAccess();
                    return unit;
                }
                Object outcome;
                // Any failure is captured as a Failure and shown as a toast, so nothing
                // thrown here escapes invoke.
                try {
                    // A plain file already at this path fails isDirectory and makes mkdirs return
                    // false, so the fixed error text is thrown and shown.
                    File screenshotDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync/截图");
                    // isDirectory() lets an existing folder be used as is, and mkdirs() also
                    // creates the parent folder if it is missing.
                    if (!screenshotDir.isDirectory() && !screenshotDir.mkdirs()) {
                        throw new IllegalStateException("无法创建截图目录");
                    }
                    // openDirectory runs inside the try, so anything it throws is shown as a toast
                    // too.
                    activity.openDirectory(screenshotDir);
                    outcome = unit;
                } catch (Throwable e) {
                    // The throwable is wrapped in a Failure rather than rethrown, so control
                    // always reaches the check below.
                    outcome = new Failure(e);
                }
                Throwable error = ResultValue.exceptionOf(outcome);
                if (error != null) {
                    String message = error.getMessage();
                    // An exception without a message falls back to a generic text.
                    activity.showToast(message == null ? "无法打开截图目录" : message);
                }
                return unit;
            }
        }
    }
}
