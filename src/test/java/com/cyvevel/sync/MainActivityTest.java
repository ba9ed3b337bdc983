/*
 * Robolectric tests that start MainActivity with the launcher intent or an open_directory extra,
 * use it through clicks, back presses and typed text, then read its texts, file rows, started
 * intents, toasts and stored preferences. setUp points external storage and the public folders at
 * one temporary folder, shared by every test and emptied each time, and marks every first-use
 * guide as seen; ready() then stores consent and grants all-files access. Background work is
 * awaited with waitFor, which moves the looper clock in 20 ms steps and polls a condition for up
 * to ten seconds. File rows are found through the FileInfo that each row view carries as its tag.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.allGuidesSeen;
import static com.cyvevel.sync.TestScreens.click;
import static com.cyvevel.sync.TestScreens.fileListConsented;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.idleFor;
import static com.cyvevel.sync.TestScreens.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.core.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The file manager's jobs, driven from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static so the same folder survives from one test to the next.
     */
    private static File storage;
    private Context app;
    private File root;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps shared storage and its public folders (Download...) in two places and
        // lists no volume; here, as on a watch, they are one volume.
        ShadowEnvironment.addExternalDir("emulated-0");
        // One folder for every test, emptied first: FileProvider keeps the first root it sees.
        if (storage == null) {
            storage = RuntimeEnvironment.getTempDirectory().create("storage").toFile();
        }
        root = storage;
        // clear empties the folder but keeps it, so every test gets the same empty path.
        clear(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // getExternalStoragePublicDirectory(type) then resolves under root, so Download or DCIM is
        // simply root/Download or root/DCIM.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // The first-use guides are shell's job; here every page counts as seen.
        allGuidesSeen(app);
    }

    // --- jobs ---

    @Test
    public void firstLaunchAsksPrivacyThenStorageConsentThenAccessThenShowsHome() {
        // MODE_ERRORED makes all-files access count as refused, so the access step follows the two
        // consent pages.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch(null);
        assertShows(activity, "首次使用说明");
        click(activity, "同意并继续");
        assertTrue(app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).getBoolean("privacy_v2_accepted", false));
        assertShows(activity, "允许读取公共存储");
        click(activity, "同意并继续");
        // The access step sends the user to the system page for this package's all-files access.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        // Granted as if in settings; the next click finds the grant and moves on to home.
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        click(activity, "同意并继续");
        assertShows(activity, "快速查看");
        assertShows(activity, "内部共享存储");
    }

    @Test
    public void decliningThePrivacyTermsOrStorageLeavesTheApp() {
        MainActivity activity = launch(null);
        click(activity, "不同意并退出");
        assertTrue(activity.isFinishing());
        // Declining stores no consent, so the next launch asks again.
        assertFalse(app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).getBoolean("privacy_v2_accepted", false));

        // With the privacy terms accepted, the second launch starts at the storage step.
        app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_v2_accepted", true).commit();
        MainActivity second = launch(null);
        click(second, "暂不允许");
        assertTrue(second.isFinishing());
    }

    @Test
    public void homeRowsOpenWhatTheyName() {
        ready();
        MainActivity activity = launch(null);
        // startedBy clicks the label, takes the next started intent and fails when nothing was
        // started.
        assertEquals(CloudDriveActivity.class.getName(), startedBy(activity, "云盘文件").getComponent().getClassName());
        assertEquals(RecordingActivity.class.getName(), startedBy(activity, "录音与音频文件").getComponent().getClassName());
        assertEquals(ScreenshotActivity.class.getName(), startedBy(activity, "截图设置").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), startedBy(activity, "显示与快捷路径").getComponent().getClassName());
        assertEquals(com.cyvevel.sync.auth.AuthActivity.class.getName(), startedBy(activity, "统一账号").getComponent().getClassName());
        assertEquals(SyncItemsActivity.class.getName(), startedBy(activity, "同步清单与笔记").getComponent().getClassName());

        // The shortcuts create their folder when it is missing.
        for (String[] shortcut : new String[][]{{"相机照片", "DCIM"}, {"文档", "Documents"}, {"下载", "Download"}}) {
            click(activity, shortcut[0]);
            // A freshly made folder is empty, which the list shows as its empty message.
            waitFor(activity, () -> shownTexts(activity).contains("没有可显示的文件。"));
            assertTrue(new File(root, shortcut[1]).isDirectory());
            assertShows(activity, new File(root, shortcut[1]).getPath());
            // returnHome brings the home page back before the next shortcut.
            activity.returnHome();
        }
        click(activity, "查看截图");
        // The screenshot folder is created under Download/sync when it is missing.
        waitFor(activity, () -> shownTexts(activity).contains(new File(root, "Download/sync/截图").getPath()));
        assertTrue(new File(root, "Download/sync/截图").isDirectory());
        activity.returnHome();
        click(activity, "收藏文件夹");
        assertShows(activity, "快捷跳转");
        // Each back press after a submenu returns to home so the next label can be clicked.
        back(activity);
        click(activity, "手机文件传输手表");
        assertShows(activity, "导入");
        back(activity);
        click(activity, "内部共享存储");
        waitFor(activity, () -> shownTexts(activity).contains("Download"));
        back(activity);
        click(activity, "最近");
        waitFor(activity, () -> shownTexts(activity).contains("公共存储中的最近"));
    }

    @Test
    public void folderListsPagesOfTwentyFoldersFirstSortsAndGoesBackUp() throws Exception {
        ready();
        File folder = new File(root, "Many");
        // sub-b is made before sub-a, so the order seen comes from sorting and not from creation.
        new File(folder, "sub-b").mkdirs();
        new File(folder, "sub-a").mkdirs();
        for (int index = 0; index < 45; index++) {
            // Sizes fall as the index rises (45 bytes for file-00 down to 1 for file-44) while
            // times rise by one minute per index, so each sort mode gives a different order.
            write(new File(folder, String.format("file-%02d.txt", index)), "x".repeat(45 - index));
            new File(folder, String.format("file-%02d.txt", index)).setLastModified(1_000_000_000_000L + index * 60_000L);
        }
        write(new File(folder, "sub-a/inner.txt"), "inner");
        MainActivity activity = launch(openDirectory(folder));
        // 47 entries (2 folders and 45 files) at 20 per page make 3 pages.
        waitFor(activity, () -> shownTexts(activity).contains("第 1 / 3 页 · 共 47 项") && rowNames(activity).size() == 20);
        List<String> rows = rowNames(activity);
        assertEquals(20, rows.size());
        assertEquals("sub-a", rows.get(0));
        assertEquals("sub-b", rows.get(1));
        // Folders come before files, each group in name order.
        assertEquals("file-00.txt", rows.get(2));

        click(activity, "下一页");
        waitFor(activity, () -> shownTexts(activity).contains("第 2 / 3 页 · 共 47 项") && rowNames(activity).size() == 20);
        // Page 1 holds the two folders and file-00 to file-17, so page 2 starts at file-18.
        assertEquals("file-18.txt", rowNames(activity).get(0));
        click(activity, "上一页");
        waitFor(activity, () -> shownTexts(activity).contains("第 1 / 3 页 · 共 47 项"));

        // The sort button shows the current mode and steps from name to time to size and back to
        // name.
        click(activity, "排序: 名称");
        waitFor(activity, () -> shownTexts(activity).contains("排序: 时间"));
        // The mode is stored as "DATE" under file_sort_mode in the file_manager_privacy
        // preferences.
        assertEquals("DATE", app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).getString("file_sort_mode", null));
        // By time the newest comes first: file-44 has the latest time and follows the two folders.
        waitFor(activity, () -> rowNames(activity).size() == 20 && rowNames(activity).get(2).equals("file-44.txt"));
        click(activity, "排序: 时间");
        waitFor(activity, () -> shownTexts(activity).contains("排序: 大小"));
        // By size the largest comes first: file-00 (45 B), then file-01 (44 B); the folders still
        // lead.
        waitFor(activity, () -> rowNames(activity).size() == 20 && rowNames(activity).get(2).equals("file-00.txt"));
        assertEquals("sub-a", rowNames(activity).get(0));
        assertEquals("file-01.txt", rowNames(activity).get(3));
        click(activity, "排序: 大小");
        waitFor(activity, () -> shownTexts(activity).contains("排序: 名称"));

        // clickRow finds the row by the file name in its FileInfo tag, not by the shown text.
        clickRow(activity, "sub-a");
        waitFor(activity, () -> rowNames(activity).contains("inner.txt"));
        assertShows(activity, new File(folder, "sub-a").getPath());
        // Back leaves the subfolder for its parent, not for home.
        back(activity);
        waitFor(activity, () -> rowNames(activity).contains("sub-b"));
        assertShows(activity, folder.getPath());
    }

    @Test
    public void favouriteTheCurrentFolderAndFindItOnHome() {
        ready();
        File folder = new File(root, "Music");
        folder.mkdirs();
        MainActivity activity = launch(openDirectory(folder));
        // The folder is loaded in the background; its favourite button appears once it has loaded.
        waitFor(activity, () -> shownTexts(activity).contains("收藏当前路径"));
        click(activity, "收藏当前路径");
        waitFor(activity, () -> shownTexts(activity).contains("取消收藏"));
        activity.returnHome();
        // Home counts the stored favourite.
        assertShows(activity, "1 个快捷路径");
        click(activity, "收藏文件夹");
        click(activity, "Music");
        // The favourite opens the same folder, whose button now offers to remove it.
        waitFor(activity, () -> shownTexts(activity).contains("取消收藏"));
        click(activity, "取消收藏");
        waitFor(activity, () -> shownTexts(activity).contains("收藏当前路径"));
    }

    @Test
    public void androidDataAndObbOpenTheirOwnScreen() {
        ready();
        File data = new File(root, "Android/data");
        data.mkdirs();
        new File(root, "Android/obb/com.example.game").mkdirs();
        MainActivity activity = launch(openDirectory(data));
        // Opening Android/data starts AndroidDataActivity, with the path relative to root in
        // android_directory.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidDataActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Android/data", intent.getStringExtra("android_directory"));
        activity.openDirectory(new File(root, "Android/obb/com.example.game"));
        // A subfolder of obb goes the same way.
        assertEquals("Android/obb/com.example.game", shadowOf(activity).getNextStartedActivity().getStringExtra("android_directory"));
        // Android itself is an ordinary folder.
        activity.openDirectory(new File(root, "Android"));
        waitFor(activity, () -> rowNames(activity).equals(List.of("data", "obb")));
    }

    @Test
    public void searchShowsTheStoredResultFirstThenTheLiveOne() throws Exception {
        ready();
        write(new File(root, "Documents/Report-2024.txt"), "one");
        write(new File(root, "Download/notes.txt"), "two");
        MainActivity activity = launch(null);
        // An upper-case query still finds Report-2024.txt, so matching ignores case, while
        // notes.txt does not match.
        search(activity, "REPORT");
        waitFor(activity, () -> rowNames(activity).equals(List.of("Report-2024.txt")));
        assertShows(activity, "搜索: REPORT");

        // This match is added after the first search, so the stored result lacks it and only the
        // live scan can find it.
        write(new File(root, "Download/report-old.txt"), "three");
        back(activity);
        EditText box = findEditText(activity);
        box.setText("report");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Once the scan has ended, both of its results wait on the UI thread; the stored one runs first.
        activity.searchExecutor.submit(() -> { }).get();
        // Runs main-looper tasks one at a time, at most 20, until the stored result's status
        // appears, so the list can be checked before the live result replaces it.
        for (int task = 0; task < 20 && !shownTexts(activity).contains("扫描记录 · 后台更新中"); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // At that point only the match from the earlier search is listed.
        assertEquals(List.of("Report-2024.txt"), rowNames(activity));
        waitFor(activity, () -> rowNames(activity).size() == 2);
        // The live result adds the new file after it.
        assertEquals(List.of("Report-2024.txt", "report-old.txt"), rowNames(activity));
        assertShows(activity, "搜索结果");
    }

    @Test
    public void imageCategoryLeavesOutFilesUnderOneKilobyte() throws Exception {
        ready();
        write(new File(root, "DCIM/big.jpg"), "x".repeat(1024));
        write(new File(root, "Pictures/small.png"), "x".repeat(1023));
        write(new File(root, "Music/song.mp3"), "x".repeat(4096));
        MainActivity activity = launch(null);
        click(activity, "图片");
        waitFor(activity, () -> shownTexts(activity).contains("公共存储中的图片"));
        assertEquals(List.of("big.jpg"), rowNames(activity));
        back(activity);
        click(activity, "音频");
        waitFor(activity, () -> shownTexts(activity).contains("公共存储中的音频"));
        assertEquals(List.of("song.mp3"), rowNames(activity));
    }

    @Test
    public void openingFilesGoesToTheReaderTheChooserOrTheInstaller() throws Exception {
        ready();
        File folder = new File(root, "Download");
        write(new File(folder, "photo.jpg"), "jpeg");
        write(new File(folder, "data.bin"), "bin");
        // Needs target/resources.ap_ from the build, relative to the working directory.
        Files.copy(new File("target/resources.ap_").toPath(), new File(folder, "app.apk").toPath());
        MainActivity activity = launch(openDirectory(folder));
        waitFor(activity, () -> rowNames(activity).size() == 3);

        clickRow(activity, "photo.jpg");
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets a content URI, not the file path, with read permission granted.
        assertEquals("content", reader.getData().getScheme());
        assertEquals("image/jpeg", reader.getType());
        assertEquals("photo.jpg", reader.getStringExtra("display_name"));
        assertTrue((reader.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Another app that views anything is offered in the in-app chooser.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        // Registers an outside activity that views any content URI, so the chooser has a row for
        // it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        clickRow(activity, "data.bin");
        Dialog chooser = ShadowDialog.getLatestDialog();
        View dialogRoot = chooser.getWindow().getDecorView();
        assertTrue(shownTexts(dialogRoot).contains("以 BIN 文件启动"));
        View row = null;
        for (View candidate : dialogRoot.getTouchables()) {
            CharSequence description = candidate.getContentDescription();
            // The row is found by its content description, which names the app and the file; the
            // app's name is left open.
            if (description != null && description.toString().startsWith("使用 ")
                    && description.toString().endsWith(" 打开 data.bin")) {
                row = candidate;
            }
        }
        // When no row is found, the dialog's texts become the failure message.
        assertNotNull(shownTexts(dialogRoot), row);
        row.performClick();
        // Choosing a row closes the chooser and starts the chosen app.
        assertFalse(chooser.isShowing());
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(viewer, other.getComponent());

        // Without the unknown-sources grant the settings page comes first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Until installs from this app are allowed, the APK click leads to the settings page and
        // not the installer.
        clickRow(activity, "app.apk");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming makes the activity check the grant again and start the pending
        // install.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        JSONArray recent = new JSONArray(app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).getString("recent_opened_files", "[]"));
        // All three opens are recorded, newest first.
        assertEquals(3, recent.length());
        assertEquals(new File(folder, "app.apk").getPath(), recent.getJSONObject(0).getString("path"));
    }

    @Test
    public void recentListKeepsTheThirtyLastOpenedAndSkipsDeletedOnes() throws Exception {
        ready();
        File folder = new File(root, "Documents");
        // 32 files: two more than the recent list keeps.
        for (int index = 0; index < 32; index++) {
            write(new File(folder, "doc-" + index + ".txt"), "text");
        }
        MainActivity activity = launch(null);
        for (int index = 0; index < 32; index++) {
            activity.openFile(new File(folder, "doc-" + index + ".txt"));
        }
        // Opening doc-5 again moves it to the front without adding a second entry.
        activity.openFile(new File(folder, "doc-5.txt"));
        // The deleted file stays in the stored list but is left off the screen: 30 stored, 29
        // shown.
        new File(folder, "doc-31.txt").delete();
        click(activity, "最近");
        waitFor(activity, () -> shownTexts(activity).contains("第 1 / 2 页 · 共 29 项"));
        // Opening doc-5 again moved it to the front, so doc-0 and doc-1 are the ones past 30.
        JSONArray stored = new JSONArray(app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).getString("recent_opened_files", "[]"));
        assertEquals(30, stored.length());
        assertEquals(new File(folder, "doc-5.txt").getPath(), stored.getJSONObject(0).getString("path"));
        // doc-31 was opened last before doc-5 was reopened, so it is second even though it no
        // longer exists.
        assertEquals(new File(folder, "doc-31.txt").getPath(), stored.getJSONObject(1).getString("path"));
        // The list itself is in the sort order (name).
        List<String> rows = rowNames(activity);
        // Names compare as strings, so doc-10 comes before doc-2.
        assertEquals("doc-10.txt", rows.get(0));
        click(activity, "下一页");
        waitFor(activity, () -> rowNames(activity).size() == 9);
        // Page two holds the last 9 of the 29, including the one-digit names that sort after their
        // two-digit neighbours.
        assertEquals(List.of("doc-29.txt", "doc-3.txt", "doc-30.txt", "doc-4.txt", "doc-5.txt", "doc-6.txt", "doc-7.txt",
                "doc-8.txt", "doc-9.txt"), rowNames(activity));
    }

    @Test
    public void detailsShowTheDigestsAndDeleteAfterConfirming() throws Exception {
        ready();
        File folder = new File(root, "Documents");
        File file = new File(folder, "hello.txt");
        write(file, "hello");
        MainActivity activity = launch(openDirectory(folder));
        waitFor(activity, () -> rowNames(activity).contains("hello.txt"));
        longClickRow(activity, "hello.txt");
        // The detail page shows the type, the size in bytes and the full path.
        assertShows(activity, "text/plain");
        assertShows(activity, "5 B");
        assertShows(activity, file.getPath());
        // The 32-digit hex digest appears once it has been computed in the background, and the
        // 64-digit one is shown with it.
        waitFor(activity, () -> shownTexts(activity).contains("5d41402abc4b2a76b9719d911017c592"));
        assertShows(activity, "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824");
        Intent share = startedBy(activity, "分享到手机");
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Sharing passes the file's path to ShareActivity in file_path.
        assertEquals(file.getPath(), share.getStringExtra("file_path"));

        click(activity, "删除");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The file is deleted only after the dialog's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> "删除完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        // The folder is listed again, now empty.
        waitFor(activity, () -> shownTexts(activity).contains("没有可显示的文件。"));
    }

    @Test
    public void folderDigestCoversRelativePathsAndContents() throws Exception {
        ready();
        File folder = new File(root, "Tree");
        write(new File(folder, "a.txt"), "A");
        write(new File(folder, "sub/b.txt"), "B");
        MainActivity activity = launch(openDirectory(root));
        waitFor(activity, () -> rowNames(activity).contains("Tree"));
        longClickRow(activity, "Tree");
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        // The expected digest runs over each file's path relative to the folder followed by its
        // contents, a.txt before sub/b.txt, with no separators.
        md5.update("a.txtAsub/b.txtB".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        waitFor(activity, () -> shownTexts(activity).contains(hex.toString()));
        assertShows(activity, "收藏文件夹");
    }

    @Test
    public void copyAndMoveGoThroughTheDestinationPicker() throws Exception {
        ready();
        File source = new File(root, "Documents/plan.txt");
        write(source, "plan");
        new File(root, "Backup").mkdirs();
        MainActivity activity = launch(openDirectory(source.getParentFile()));
        waitFor(activity, () -> rowNames(activity).contains("plan.txt"));
        longClickRow(activity, "plan.txt");
        click(activity, "复制");
        // The picker starts at the source's own folder.
        waitForPicker(activity, source.getParentFile());
        assertShows(activity, "复制到");
        // Up one level and then into Backup reaches the destination.
        click(activity, "上一级");
        waitForPicker(activity, root);
        click(activity, "Backup");
        waitForPicker(activity, new File(root, "Backup"));
        click(activity, "放到这里");
        // A confirmation dialog comes before the copy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> "复制完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("plan", read(new File(root, "Backup/plan.txt")));
        // Copying leaves the source in place.
        assertTrue(source.exists());

        // The same name in the destination is refused before any dialog.
        activity.openDetail(source);
        click(activity, "移动");
        waitForPicker(activity, source.getParentFile());
        assertShows(activity, "移动到");
        click(activity, "上一级");
        waitForPicker(activity, root);
        click(activity, "Backup");
        waitForPicker(activity, new File(root, "Backup"));
        click(activity, "放到这里");
        // Backup still holds plan.txt from the copy, so the move is refused with a toast and no
        // dialog.
        assertEquals("目标位置已有同名文件", ShadowToast.getTextOfLatestToast());

        new File(root, "Backup/plan.txt").delete();
        // The picker stays on Backup, so once the clash is removed the same button goes on to the
        // confirmation.
        click(activity, "放到这里");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> "移动完成".equals(ShadowToast.getTextOfLatestToast()));
        // Moving removes the source.
        assertFalse(source.exists());
        assertEquals("plan", read(new File(root, "Backup/plan.txt")));
    }

    @Test
    public void aFolderCannotBeCopiedIntoItself() throws Exception {
        ready();
        File folder = new File(root, "Box");
        new File(folder, "inner").mkdirs();
        MainActivity activity = launch(openDirectory(root));
        waitFor(activity, () -> rowNames(activity).contains("Box"));
        longClickRow(activity, "Box");
        click(activity, "复制");
        waitForPicker(activity, root);
        // The picker lets the user walk into the folder being copied; the refusal only comes when
        // the copy runs.
        click(activity, "Box");
        waitForPicker(activity, folder);
        click(activity, "inner");
        waitForPicker(activity, new File(folder, "inner"));
        click(activity, "放到这里");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The copy fails with a toast and creates no nested copy.
        waitFor(activity, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("复制失败"));
        assertFalse(new File(folder, "inner/Box").exists());
    }

    @Test
    public void createFolderAndTxtWithNameChecks() throws Exception {
        ready();
        File folder = new File(root, "Documents");
        folder.mkdirs();
        MainActivity activity = launch(openDirectory(folder));
        waitFor(activity, () -> shownTexts(activity).contains("新建文件（夹）"));
        click(activity, "新建文件（夹）");
        click(activity, "新建文件夹");
        EditText name = findEditText(activity);
        // A name made only of spaces is rejected as empty.
        name.setText("   ");
        click(activity, "确认创建");
        assertShows(activity, "名称不能为空");
        // Any one of the listed characters rejects the name; a slash is enough.
        name.setText("a/b");
        click(activity, "确认创建");
        assertShows(activity, "名称不能包含 / \\ : * ? \" < > |");
        name.setText("Projects");
        click(activity, "确认创建");
        waitFor(activity, () -> rowNames(activity).contains("Projects"));
        assertTrue(new File(folder, "Projects").isDirectory());

        click(activity, "新建文件（夹）");
        click(activity, "新建 TXT");
        EditText txt = findEditText(activity);
        txt.setText("todo");
        // The keyboard's done action creates the file just as the confirm button would; ".txt" is
        // appended and the file is empty.
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(activity, () -> rowNames(activity).contains("todo.txt"));
        assertEquals(0L, new File(folder, "todo.txt").length());

        click(activity, "新建文件（夹）");
        click(activity, "新建文件夹");
        findEditText(activity).setText("Projects");
        click(activity, "确认创建");
        // A second folder with the same name is refused with a message on screen.
        waitFor(activity, () -> shownTexts(activity).contains("已有同名的文件或文件夹"));
    }

    @Test
    public void outsideIntentsOpenTheReaderAFolderOrHome() throws Exception {
        ready();
        // A view intent from another app goes straight to the reader, with the type passed on and
        // the display name taken from the URI's last segment.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://other.app/files/song.mp3"), "audio/mpeg");
        MainActivity viewer = launch(view);
        Intent reader = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("audio/mpeg", reader.getType());
        assertEquals("song.mp3", reader.getStringExtra("display_name"));

        File recordings = new File(root, "Download/sync/录音");
        recordings.mkdirs();
        // return_recording makes back leave the folder for the recorder, with open_recorder set,
        // and returns MainActivity to home.
        MainActivity activity = launch(openDirectory(recordings).putExtra("return_recording", true));
        waitFor(activity, () -> shownTexts(activity).contains(recordings.getPath()));
        back(activity);
        Intent recorder = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), recorder.getComponent().getClassName());
        assertTrue(recorder.getBooleanExtra("open_recorder", false));
        assertShows(activity, "快速查看");

        // A new intent on the running activity opens the folder as well, and return_home brings
        // home back.
        activity.onNewIntent(openDirectory(recordings));
        waitFor(activity, () -> shownTexts(activity).contains(recordings.getPath()));
        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("return_home", true));
        assertShows(activity, "快速查看");
    }

    @Test
    public void transferMenuImportsShowsImportedFilesAndTheExportGuide() {
        ready();
        MainActivity activity = launch(null);
        click(activity, "手机文件传输手表");
        // Import starts TransferActivity.
        assertEquals(TransferActivity.class.getName(), startedBy(activity, "导入").getComponent().getClassName());
        click(activity, "查看已导入文件");
        File imported = new File(root, "Download/Sync");
        waitFor(activity, () -> shownTexts(activity).contains(imported.getPath()));
        // The imported-files folder Download/Sync is created when it is missing.
        assertTrue(imported.isDirectory());
        back(activity);
        assertShows(activity, "查看如何导出");
        click(activity, "查看如何导出");
        assertShows(activity, "如何导出到手机");
        back(activity);
        // Back from the export guide returns to the transfer menu, not to home.
        assertShows(activity, "查看已导入文件");
    }

    // --- helpers ---

    private void ready() {
        // With consent stored and access granted, launches go straight to home or to the requested
        // folder.
        fileListConsented(app);
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
    }

    private Intent openDirectory(File folder) {
        return new Intent(app, MainActivity.class).putExtra("open_directory", folder.getPath());
    }

    /** Starts MainActivity as the launcher does, or with the given intent. */
    private MainActivity launch(Intent intent) {
        if (intent == null) {
            // A null intent launches as from the launcher, which shows the first-use pages unless
            // ready() ran first.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what setup posted so the first page is on screen.
        idle();
        return controller.get();
    }

    /** Runs the UI thread, with the clock moving, until the condition holds (10 s at most). */
    private static void waitFor(MainActivity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            // idleFor moves the clock as well as running tasks, so delayed posts fire; the
            // condition is checked only afterwards.
            idleFor(20);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen shows: " + shownTexts(activity));
            }
            try {
                // The short real sleep gives background threads time to progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The destination page for folder, once its subfolders are listed.
    private static void waitForPicker(MainActivity activity, File folder) {
        // The picker's header is the folder path followed by a newline, so a deeper path with the
        // same start cannot match; the place-here button shows the page is built.
        waitFor(activity, () -> shownTexts(activity).contains(folder.getPath() + "\n") && shownTexts(activity).contains("放到这里"));
    }

    private void search(MainActivity activity, String query) {
        EditText box = findEditText(activity);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        idle();
    }

    private static Intent startedBy(MainActivity activity, String label) {
        click(activity, label);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started by " + label, intent);
        return intent;
    }

    private static void clickRow(MainActivity activity, String name) {
        fileRow(activity, name).performClick();
        idle();
    }

    private static void longClickRow(MainActivity activity, String name) {
        fileRow(activity, name).performLongClick();
        idle();
    }

    private static View fileRow(MainActivity activity, String name) {
        List<View> rows = new ArrayList<>();
        collectRows(activity.getWindow().getDecorView(), rows);
        for (View row : rows) {
            // Takes the first row whose file name matches, searching top to bottom.
            if (((FileInfo) row.getTag()).file.getName().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + shownTexts(activity));
    }

    /** The names on the file rows shown, top to bottom. */
    private static List<String> rowNames(MainActivity activity) {
        List<View> rows = new ArrayList<>();
        collectRows(activity.getWindow().getDecorView(), rows);
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((FileInfo) row.getTag()).file.getName());
        }
        return names;
    }

    // A file row carries its FileInfo as tag.
    private static void collectRows(View view, List<View> rows) {
        // Hidden views and their children are skipped, so rows on a page behind the current one
        // are not counted.
        if (!view.isShown()) {
            return;
        }
        // The search stops at a tagged row, so views inside it are never counted as rows.
        if (view.getTag() instanceof FileInfo) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collectRows(((ViewGroup) view).getChildAt(index), rows);
            }
        }
    }

    private static EditText findEditText(MainActivity activity) {
        List<View> views = new ArrayList<>();
        collectEditTexts(activity.getWindow().getDecorView(), views);
        // Exactly one visible text field must be on screen.
        assertEquals(1, views.size());
        return (EditText) views.get(0);
    }

    private static void collectEditTexts(View view, List<View> found) {
        if (view instanceof EditText && view.isShown()) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collectEditTexts(((ViewGroup) view).getChildAt(index), found);
            }
        }
    }

    private static void assertShows(MainActivity activity, String text) {
        String shown = shownTexts(activity);
        assertTrue("\"" + text + "\" not in:\n" + shown, shown.contains(text));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void clear(File folder) {
        // listFiles returns null for a missing folder, which is left alone.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each child is emptied first, because a folder must be empty before it can be
                // deleted.
                clear(child);
                child.delete();
            }
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
