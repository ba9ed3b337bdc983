/*
 * Robolectric tests for AndroidDataActivity, the screen MainActivity.openDirectory starts for
 * folders under Android/data and Android/obb. setUp writes a small file tree into shared storage
 * and installs ExternalStorageDocumentsStandIn over it, so grants, tree URIs and listings all come
 * from real files. tearDown releases every persisted grant so none carries over into the next
 * test. Tests drive the folder picker by feeding results to the activity and then poll the
 * screen's texts, because listings are read on a background task and posted back to the main
 * looper.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.allTexts;
import static com.cyvevel.sync.TestScreens.findText;
import static com.cyvevel.sync.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;

import com.cyvevel.sync.stubs.ExternalStorageDocumentsStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Other apps' folders under Android/data and Android/obb, read through a folder
 * grant of the system's documents provider (a stand-in serving the test's files).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDataJobsTest {
    private Application app;
    private File storage;
    private ActivityController<AndroidDataActivity> screen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        storage = TestStorage.primary();
        write("Android/data/com.example.app/files/notes.txt", "hello notes");
        // An empty file keeps cache a folder, so com.example.app holds two entries: cache and
        // files.
        write("Android/data/com.example.app/cache/.keep", "");
        write("Android/data/com.other.app/config.json", "{}");
        // Android/data ends up with two app folders and Android/obb with one; the listing counts
        // below depend on these.
        write("Android/obb/com.example.game/main.obb", "obb");
        ExternalStorageDocumentsStandIn.install(storage);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        // Loops over a copy, so releasing a permission cannot disturb the list being walked.
        for (UriPermission permission : new ArrayList<>(app.getContentResolver().getPersistedUriPermissions())) {
            app.getContentResolver().releasePersistableUriPermission(permission.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Test
    public void withoutAGrantThePickerOpensAtTheFolderAndItsAnswerIsChecked() {
        AndroidDataActivity activity = open("Android/data");
        assertTrue(allTexts(activity).contains("Android 11 起需要单独授予目录访问权限"));
        // The page shows the device path /storage/emulated/0/..., not the test folder's own path.
        assertTrue(allTexts(activity).contains("/storage/emulated/0/Android/data"));

        click(findText(activity, "授权此目录"));
        // The picker is started for a result, and its intent is kept so the cancel case can be
        // answered later.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picker opens at a document URI on the primary volume, built from "primary:" plus the
        // path relative to storage.
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, "primary:Android/data"),
                pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        // A folder outside Android/data and obb is refused with its message.
        answer(activity, ExternalStorageDocumentsStandIn.treeUri("Download"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("请选择 Android/data、Android/obb 或其中的应用文件夹", ShadowToast.getTextOfLatestToast());
        // After a refusal the grant button is still there, so the user can pick again.
        waitFor(activity, "授权此目录");
        // So is another volume, and a pick without the read flag.
        answer(activity, DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, "1234-5678:Android/data"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("请选择内部存储中的 Android/data 或 Android/obb", ShadowToast.getTextOfLatestToast());
        answer(activity, ExternalStorageDocumentsStandIn.treeUri("Android/data"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals("系统未授予读取权限", ShadowToast.getTextOfLatestToast());
        // None of the refused answers left a persisted grant.
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        // A cancelled picker says the folder stays unreadable.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        waitFor(activity, "未授予目录权限，文件内容尚不可读取");

        // The right folder is persisted and its entries are listed.
        answer(activity, ExternalStorageDocumentsStandIn.treeUri("Android/data"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Each text joins a title and a detail with a newline; the header gives the folder and its
        // entry count, two here.
        waitFor(activity, "Android/data\n共 2 项");
        List<UriPermission> grants = app.getContentResolver().getPersistedUriPermissions();
        // Exactly one grant remains: the tree URI that was picked, with read access.
        assertEquals(1, grants.size());
        assertEquals(ExternalStorageDocumentsStandIn.treeUri("Android/data"), grants.get(0).getUri());
        assertTrue(grants.get(0).isReadPermission());
        assertNotNull(findText(activity, "com.example.app\n文件夹"));

        // A new screen finds the grant at once.
        screen.pause().stop().destroy();
        // A child of the granted folder opens straight into its listing, so a grant on
        // Android/data also covers its subfolders.
        activity = open("Android/data/com.other.app");
        waitFor(activity, "Android/data/com.other.app\n共 1 项");
        // Files show their size instead of the folder label: config.json's two bytes read "2 B".
        assertNotNull(findText(activity, "config.json\n2 B"));
    }

    @Test
    public void withNoPickerAppAHintSaysSo() {
        // checkActivities(true) makes Robolectric resolve each started intent. No activity handles
        // the tree picker here, so starting it fails and the screen must show its hint.
        shadowOf(app).checkActivities(true);
        AndroidDataActivity activity = open("Android/obb");
        click(findText(activity, "授权此目录"));
        assertTrue(allTexts(activity).contains("此系统没有目录授权界面，无法读取其他应用的数据目录"));
    }

    @Test
    public void aGrantedFolderIsListedTwentyAPageAndFoldersAreEnteredAndLeft() throws IOException {
        // 43 logs plus notes.txt make 44 entries, shown as pages of 20, 20 and 4.
        for (int i = 1; i <= 43; i++) {
            write(String.format("Android/data/com.example.app/files/log%02d.txt", i), "x");
        }
        // Granted before opening, like a grant the user gave through the picker earlier.
        grant("Android/data");
        AndroidDataActivity activity = open("Android/data");
        waitFor(activity, "Android/data\n共 2 项");

        // A tap enters a folder; folders come before files, then names in order.
        click(findText(activity, "com.example.app\n文件夹"));
        waitFor(activity, "Android/data/com.example.app\n共 2 项");
        // The two folders, in name order.
        assertEquals(List.of("cache\n文件夹", "files\n文件夹"), rows(activity));
        click(findText(activity, "files\n文件夹"));
        waitFor(activity, "Android/data/com.example.app/files\n共 44 项");
        List<String> first = rows(activity);
        assertEquals(20, first.size());
        assertEquals("log01.txt\n1 B", first.get(0));
        // The first page has no previous button.
        assertNull(findText(activity, "上一页"));

        click(findText(activity, "下一页"));
        // The second page starts at the 21st entry.
        assertEquals("log21.txt\n1 B", rows(activity).get(0));
        click(findText(activity, "下一页"));
        List<String> last = rows(activity);
        assertEquals(4, last.size());
        // notes.txt sorts after every log, so it is the fourth and last row; its 11 bytes read "11
        // B".
        assertEquals("notes.txt\n11 B", last.get(3));
        // The last page has no next button.
        assertNull(findText(activity, "下一页"));
        click(findText(activity, "上一页"));
        assertEquals("log21.txt\n1 B", rows(activity).get(0));

        // Reloading reads the folder again from its first page.
        write("Android/data/com.example.app/files/new.txt", "new");
        // The new file raises the count to 45, and the list is back on page one.
        click(findText(activity, "重新读取"));
        waitFor(activity, "Android/data/com.example.app/files\n共 45 项");
        assertEquals("log01.txt\n1 B", rows(activity).get(0));

        // Back goes up to the parent, the button as the key.
        activity.onBackPressed();
        waitFor(activity, "Android/data/com.example.app\n共 2 项");
        click(findText(activity, "返回"));
        waitFor(activity, "Android/data\n共 2 项");
        activity.onBackPressed();
        // At the folder the screen was opened on, back finishes the screen instead of going up.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileOpensInTheReaderAndIsSavedToDownloadUnderAFreeName() throws IOException {
        // Only the app folder is granted, yet its files subfolder opens.
        grant("Android/data/com.example.app");
        AndroidDataActivity activity = open("Android/data/com.example.app/files");
        waitFor(activity, "Android/data/com.example.app/files\n共 1 项");
        click(findText(activity, "notes.txt\n11 B"));
        // Tapping a file opens its detail page, which shows the path relative to storage.
        assertTrue(allTexts(activity).contains("Android/data/com.example.app/files/notes.txt"));

        click(findText(activity, "打开"));
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("notes.txt", read.getStringExtra("display_name"));
        assertEquals("text/plain", read.getType());
        // The reader gets a content URI with read permission; readUri opens it through the
        // resolver to check that it serves the file's bytes.
        assertTrue((read.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hello notes", readUri(read.getData()));

        // Saved files go to Download/sync/Android-data under public storage.
        File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync/Android-data");
        downloads.mkdirs();
        // A file of that name is already there, so the save has to pick "notes (1).txt" and leave
        // the old file as it was.
        Files.write(new File(downloads, "notes.txt").toPath(), "already here".getBytes(StandardCharsets.UTF_8));
        click(findText(activity, "保存到下载"));
        waitFor(activity, "已保存到下载");
        File saved = new File(downloads, "notes (1).txt");
        assertTrue(allTexts(activity).contains(saved.getAbsolutePath()));
        assertEquals("hello notes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("already here", new String(Files.readAllBytes(new File(downloads, "notes.txt").toPath()), StandardCharsets.UTF_8));

        click(findText(activity, "打开所在文件夹"));
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(downloads.getAbsolutePath(), folder.getStringExtra("open_directory"));
        // Opening the folder passes the path to MainActivity through open_directory and finishes
        // this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderIsSavedNowhereAndTheEntryPageComesBack() {
        grant("Android/data/com.example.app");
        AndroidDataActivity activity = open("Android/data/com.example.app");
        waitFor(activity, "Android/data/com.example.app\n共 2 项");
        // A long press opens the detail page for a folder too.
        findText(activity, "files\n文件夹").performLongClick();
        idle();
        assertTrue(allTexts(activity).contains("Android/data/com.example.app/files"));
        // Folders offer no save to Download.
        assertNull(findText(activity, "保存到下载"));
        click(findText(activity, "进入文件夹"));
        waitFor(activity, "Android/data/com.example.app/files\n共 1 项");
    }

    @Test
    public void aLostGrantOffersToGrantAgainAndEveryErrorRetryAndBack() throws IOException {
        // Nothing is granted in advance; the grant comes only from the picker's answer below.
        AndroidDataActivity activity = open("Android/data/com.example.app");
        click(findText(activity, "授权此目录"));
        answer(activity, ExternalStorageDocumentsStandIn.treeUri("Android/data/com.example.app"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        waitFor(activity, "Android/data/com.example.app\n共 2 项");

        // The folder vanishes: the error page offers retry and back only.
        File cache = new File(storage, "Android/data/com.example.app/cache");
        // The file goes first, because File.delete removes only an empty folder.
        new File(cache, ".keep").delete();
        cache.delete();
        // The cache row is still on screen from the earlier listing, so the tap tries to enter a
        // folder that is gone.
        click(findText(activity, "cache\n文件夹"));
        waitFor(activity, "操作未完成");
        // A missing folder is not a permission problem, so no regrant button appears.
        assertNull(findText(activity, "重新授权"));
        assertNotNull(findText(activity, "返回"));
        click(findText(activity, "重试"));
        waitFor(activity, "操作未完成");
        click(findText(activity, "返回"));
        // Back returns to the parent and reads it again: one entry now that cache is gone.
        waitFor(activity, "Android/data/com.example.app\n共 1 项");

        // The grant is taken back in the system settings.
        app.getContentResolver().releasePersistableUriPermission(ExternalStorageDocumentsStandIn.treeUri("Android/data/com.example.app"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        click(findText(activity, "重新读取"));
        // With the grant released, reading again reports the missing permission.
        waitFor(activity, "此目录没有读取权限，请重新授权");
        assertNotNull(findText(activity, "重试"));
        assertNotNull(findText(activity, "返回"));
        // Regrant starts the picker again, and answering it restores the listing.
        click(findText(activity, "重新授权"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        answer(activity, ExternalStorageDocumentsStandIn.treeUri("Android/data/com.example.app"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        waitFor(activity, "Android/data/com.example.app\n共 1 项");
    }

    // --- the program's way in, the system's answers and reading the screen ---

    /** The file list opens a folder below Android/data or obb as MainActivity.openDirectory does. */
    private AndroidDataActivity open(String path) {
        // Accepted in advance so MainActivity skips its privacy page and opens the folder at once.
        app.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_v2_accepted", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openDirectory(new File(storage, path));
        // openDirectory does not list these folders itself; it starts AndroidDataActivity, and
        // that intent is used to build the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AndroidDataActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(AndroidDataActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** A grant the user gave earlier through the picker. */
    private void grant(String path) {
        app.getContentResolver().takePersistableUriPermission(ExternalStorageDocumentsStandIn.treeUri(path),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The system's folder picker answers with tree and the grant flags it gave. */
    private void answer(AndroidDataActivity activity, Uri tree, int flags) {
        // The persistable flag is always added, so the only thing each answer varies is its read
        // and write flags.
        Intent result = new Intent().setData(tree).addFlags(flags | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // receiveResult finds the pending request by intent filter comparison, which ignores
        // extras, so a new intent with the picker's action matches it.
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, result);
        // Waits for the background read the answer started, then runs what it posted.
        waitUntilDone(activity);
    }

    private String readUri(Uri uri) throws IOException {
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void write(String path, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Background reads come back through the main looper. */
    private static void waitUntilDone(AndroidDataActivity activity) {
        // Capped at five seconds. After that the loop just stops, and the next waitFor fails with
        // the screen's texts.
        long end = System.currentTimeMillis() + 5000;
        do {
            idle();
            // yield gives the background thread a chance between passes of the main looper.
            Thread.yield();
        } while (activity.task != null && !activity.task.isDone() && System.currentTimeMillis() < end);
        // One more pass runs whatever the task posted as it finished.
        idle();
    }

    private static void waitFor(AndroidDataActivity activity, String text) {
        long end = System.currentTimeMillis() + 5000;
        while (findText(activity, text) == null) {
            // Fails with every visible text once five seconds pass without the text appearing.
            assertTrue("not shown: " + text + " in " + allTexts(activity), System.currentTimeMillis() < end);
            idle();
            Thread.yield();
        }
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** The rows of the folder list: a name over "文件夹" or the size. */
    private static List<String> rows(AndroidDataActivity activity) {
        List<String> rows = new ArrayList<>();
        for (String text : allTexts(activity)) {
            // Header texts also contain a newline but include the count marker, so they are left
            // out; every other two-line text is a row.
            if (text.contains("\n") && !text.contains("共 ")) rows.add(text);
        }
        return rows;
    }
}
