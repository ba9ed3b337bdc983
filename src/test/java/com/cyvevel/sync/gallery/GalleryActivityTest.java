/*
 * Drives the gallery screen end to end under Robolectric. Each test seeds accounts, the all-files
 * access grant and MediaStore rows backed by real files, then starts the activity. It then clicks,
 * swipes and picks dialog items while reading the activity's package-visible fields. Every action
 * is followed by settle, which runs the main looper and sleeps in turns so the gallery's
 * background work can finish before the checks. The order is fixed: setUp, then account and file
 * setup, then start, because start waits for verification and the first load. Views are found by
 * content description or text, topmost first, and dialogs through ShadowAlertDialog.
 */
package com.cyvevel.sync.gallery;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.idleFor;
import static com.cyvevel.sync.TestScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.SyncMembershipActivity;
import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.obf.ImageHolder;
import com.cyvevel.sync.obf.MediaItem;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The gallery, started by an explicit intent on a 454 px round watch, on photos and
 * videos the test puts into MediaStore (its stand-in), signed in to the account stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-xhdpi")
public class GalleryActivityTest {
    private Application app;
    /**
     * Set by start(); tests use it to pause, resume, stop and restart the screen, which makes the
     * gallery check access and membership again.
     */
    private ActivityController<GalleryActivity> controller;
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accountStandIn();
        // A second account, used only by changedAccountAsksToVerifyAgain; member() and the other
        // tests use alice.
        AccountStandIn.addAccount("bob", "bob@example.com", "secret2");
        MediaStoreStandIn.install();
        // The storage root that Environment reports, and the gallery's first-use guide already seen
        ShadowEnvironment.addExternalDir("emulated0");
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("GALLERY", true).commit();
        // All-files access starts refused, so a test sees the storage prompt unless it calls
        // grantStorage before start.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
    }

    // --- jobs

    @Test
    public void nonMemberGetsTheProDialogAndGetsInAfterVerifyingAgain() throws Exception {
        // Signed in but never made a member, so verification fails and the Pro dialog appears,
        // with the grid empty although a photo exists.
        signIn(app, "alice", "secret1");
        grantStorage();
        image("DCIM/Camera", "a.png", 100);
        start();
        assertEquals("相册需要 Sync PRO 会员", activity.noteView.getText().toString());
        assertEquals(Arrays.asList("查看 Pro 权益", "重新验证", "返回"), dialogItems());
        assertEquals(0, activity.photoList.getChildCount());

        choose("查看 Pro 权益");
        assertEquals(SyncMembershipActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Back from the membership screen, a tab verifies again; once a member, "重新验证" lets in.
        click("相册");
        settle(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Still unverified here: the tab click only asked again, and membership is granted only on
        // the next line.
        assertFalse(activity.proVerified);
        AccountStandIn.setMember("alice", true);
        choose("重新验证");
        // Verifying again now succeeds and the one photo loads.
        settle(() -> activity.photoList.getChildCount() == 1);
        assertTrue(activity.proVerified);
        assertEquals(View.GONE, activity.noteView.getVisibility());
    }

    @Test
    public void signedOutIsSentToSignInAndGetsTheProDialogOnReturn() throws Exception {
        // No signIn, so start() stops waiting as soon as the sign-in screen is started (see its
        // settle condition).
        grantStorage();
        start();
        assertEquals(AuthActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Pausing and resuming plays the return from the sign-in screen while still signed out.
        controller.pause().resume();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("尚未登录，会员功能需登录", activity.noteView.getText().toString());
        assertEquals(Arrays.asList("查看 Pro 权益", "重新验证", "返回"), dialogItems());
        assertFalse(activity.proVerified);
        // The last item finishes the activity rather than leaving it blocked behind the dialog.
        choose("返回");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageAccessIsAskedInSettingsAndTheGridLoadsOnReturn() throws Exception {
        // A member, but all-files access is still refused from setUp, so the gallery opens the
        // settings page for this package instead of loading.
        member();
        image("DCIM/Camera", "a.png", 100);
        start();
        assertEquals("需要存储权限才能读取相册", activity.noteView.getText().toString());
        Intent settings = nextStarted();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        grantStorage();
        // Coming back with access granted makes the gallery load without being started again.
        controller.pause().resume();
        settle(() -> activity.photoList.getChildCount() == 1);
    }

    @Test
    public void refusedStoragePermissionIsExplained() throws Exception {
        member();
        // Legacy storage that cannot be listed: the runtime permission is asked for.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "missing").toPath());
        start();
        assertEquals(Arrays.asList("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The test answers this request code below through onRequestPermissionsResult.
        assertEquals(71, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Both permissions come back denied, delivered straight to the activity rather than
        // through a system dialog.
        activity.onRequestPermissionsResult(71, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未获得存储权限", activity.noteView.getText().toString());
        assertEquals("请授予存储权限后重新进入相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photosGridAlbumsAndTheMenuViews() throws Exception {
        member();
        grantStorage();
        image("DCIM/Camera", "a.png", 100);
        image("DCIM/Camera", "b.png", 200);
        image("Pictures/Shots", "c.png", 300);
        video("DCIM/Camera", "d.mp4", 400);
        start();

        // Newest first, three to a row of the 6-span grid, thumbnails loaded
        assertEquals(Arrays.asList("d.mp4", "c.png", "b.png", "a.png"), cellNames());
        assertEquals(6, ((GridLayoutManager) activity.photoList.getLayoutManager()).getSpanCount());
        settle(() -> thumb("c.png").getDrawable() != null);
        // Cells in a row are within one pixel of the same width, and three of them fit in the
        // list, each taking two of the six spans.
        assertTrue(Math.abs(thumb("c.png").getWidth() - thumb("b.png").getWidth()) <= 1);
        assertTrue(thumb("c.png").getWidth() * 3 <= activity.photoList.getWidth());
        // A video cell carries the play sign in its label.
        assertEquals("▶", holder("d.mp4").label.getText().toString());

        click("相册");
        // The album view lists folder names: Camera holds a, b and d, Shots holds c, hence the
        // counts 3 and 1.
        settle(() -> cellNames().equals(Arrays.asList("Camera", "Shots")));
        assertTrue(visibleTexts().containsAll(Arrays.asList("Camera (3)", "Shots (1)")));
        holder("Camera").itemView.performClick();
        // Inside an album the photos keep newest-first order: d at 400, b at 200, a at 100.
        settle(() -> cellNames().equals(Arrays.asList("d.mp4", "b.png", "a.png")));
        assertEquals("Camera", activity.titleView.getText().toString());
        activity.onBackPressed();
        settle(() -> cellNames().equals(Arrays.asList("Camera", "Shots")));

        clickDescription("相册菜单");
        choose("视频");
        settle(() -> cellNames().equals(Arrays.asList("d.mp4")));
        assertEquals("视频", activity.titleView.getText().toString());
        clickDescription("相册菜单");
        choose("我的收藏");
        // Nothing is favourited yet, so this view is empty and the note shows instead of cells.
        settle(() -> cellNames().isEmpty());
        assertEquals("没有照片", activity.noteView.getText().toString());
        assertEquals(View.VISIBLE, activity.noteView.getVisibility());
        clickDescription("相册菜单");
        choose("最近删除");
        settle(() -> "最近删除".equals(activity.titleView.getText().toString()));

        // Back from a menu view returns to all four photos, with the tabs showing and the title
        // hidden.
        activity.onBackPressed();
        settle(() -> cellNames().size() == 4);
        assertEquals(View.VISIBLE, activity.tabs.getVisibility());
        assertEquals(View.GONE, activity.titleView.getVisibility());
    }

    @Test
    public void viewerCountsMovesSwipesZoomsAndKeepsFavourites() throws Exception {
        // Times 100, 200 and 300 make the grid read c, b, a, so c is the first of three in the
        // viewer.
        startWithPhotos("a.png", "b.png", "c.png");
        holder("c.png").itemView.performClick();
        settle(() -> activity.viewerImage != null && activity.viewerImage.getDrawable() != null);
        assertEquals("1 / 3", activity.counterView.getText().toString());
        assertEquals("c.png", activity.fileNameView.getText().toString());

        clickDescription("下一张");
        assertEquals("2 / 3", activity.counterView.getText().toString());
        clickDescription("上一张");
        // The second step back is already at the start: the index stays at one and a toast
        // explains.
        clickDescription("上一张");
        assertEquals("已是第一张", ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 3", activity.counterView.getText().toString());

        // A 250 px drag to the left moves to the next photo; the 40 px drag to the right below
        // leaves the index where it was.
        swipe(-250);
        assertEquals("2 / 3", activity.counterView.getText().toString());
        assertEquals("b.png", activity.fileNameView.getText().toString());
        swipe(40);
        assertEquals("2 / 3", activity.counterView.getText().toString());

        // A double tap zooms in; a zoomed image pans instead of swiping.
        tap(200, 200, 1000);
        // Two taps 100 ms apart count as a double tap and set the scale to 2.
        tap(200, 200, 1100);
        assertEquals(2.0f, activity.viewerImage.scale, 0.001f);
        swipe(-250);
        assertEquals("2 / 3", activity.counterView.getText().toString());
        // The first tap hid the controls; a tap shows them again.
        tap(200, 200, 3000);
        assertEquals(View.VISIBLE, activity.viewerControls.getVisibility());

        // Favouriting b fills the heart; after the viewer closes, the favourites view holds only
        // b.
        clickDescription("收藏照片");
        assertEquals("♥", activity.favoriteButton.getText().toString());
        clickDescription("返回相册");
        assertNull(activity.viewerLayout);
        clickDescription("相册菜单");
        choose("我的收藏");
        settle(() -> cellNames().equals(Arrays.asList("b.png")));
    }

    @Test
    public void photoActionsMoveToRecentlyDeletedRestoreAndDeleteForGood() throws Exception {
        startWithPhotos("a.png", "b.png");
        File a = file("DCIM/Camera", "a.png");
        holder("a.png").itemView.performClick();
        clickDescription("照片操作");
        choose("删除");
        confirm("将 1 项移到最近删除？");
        settle(() -> "已删除 1 项".equals(ShadowToast.getTextOfLatestToast()) && cellNames().equals(Arrays.asList("b.png")));
        // Deleting from the viewer also closes it.
        assertNull(activity.viewerLayout);

        clickDescription("相册菜单");
        choose("最近删除");
        settle(() -> cellNames().equals(Arrays.asList("a.png")));
        holder("a.png").itemView.performClick();
        clickDescription("照片操作");
        choose("恢复");
        // Restoring empties the recently deleted view.
        settle(() -> "已恢复 1 项".equals(ShadowToast.getTextOfLatestToast()) && cellNames().isEmpty());

        // Back in all photos, a sits again in date order after b.
        activity.onBackPressed();
        settle(() -> cellNames().equals(Arrays.asList("b.png", "a.png")));
        holder("a.png").itemView.performClick();
        clickDescription("照片操作");
        choose("删除");
        confirm("将 1 项移到最近删除？");
        settle(() -> cellNames().equals(Arrays.asList("b.png")));
        clickDescription("相册菜单");
        choose("最近删除");
        settle(() -> cellNames().equals(Arrays.asList("a.png")));
        holder("a.png").itemView.performClick();
        clickDescription("照片操作");
        choose("彻底删除");
        confirm("彻底删除 1 项？删除后无法恢复。");
        settle(() -> "已彻底删除 1 项".equals(ShadowToast.getTextOfLatestToast()) && cellNames().isEmpty());
        assertFalse(a.exists());
        // Trashed rows are counted too, so 1 means a's row is gone and only b's remains.
        assertEquals(1, mediaStoreRows());
    }

    @Test
    public void videoPlaysInTheAppsViewer() throws Exception {
        // a at 100 and clip at 200: the clip is newer, so it is the previous item while a is
        // shown.
        member();
        grantStorage();
        image("DCIM/Camera", "a.png", 100);
        video("DCIM/Camera", "clip.mp4", 200);
        start();
        holder("a.png").itemView.performClick();
        // The play button shows only for a video.
        assertEquals(View.GONE, activity.playButton.getVisibility());
        clickDescription("上一张");
        assertEquals("clip.mp4", activity.fileNameView.getText().toString());
        assertEquals(View.VISIBLE, activity.playButton.getVisibility());
        clickDescription("播放视频");
        Intent play = nextStarted();
        assertEquals(ReaderActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("video/mp4", play.getType());
        assertEquals("clip.mp4", play.getStringExtra("display_name"));
        // The intent carries the same URI as the item in the viewer, plus a read grant so
        // ReaderActivity can open it.
        assertEquals(((MediaItem) activity.visibleItems.get(activity.viewerIndex)).uri, play.getData());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void selectionDeletesWithConfirmAndCancels() throws Exception {
        startWithPhotos("a.png", "b.png", "c.png");
        // A long click starts selection with c; plain clicks then toggle cells instead of opening
        // the viewer.
        holder("c.png").itemView.performLongClick();
        settle(() -> "已选 1".equals(activity.titleView.getText().toString()));
        holder("b.png").itemView.performClick();
        settle(() -> "✓".contentEquals(holder("b.png").label.getText()));
        assertEquals("已选 2", activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.selectionBar.getVisibility());

        clickDescription("删除所选");
        confirm("将 2 项移到最近删除？");
        // Deleting both leaves only a and ends selection mode.
        settle(() -> "已删除 2 项".equals(ShadowToast.getTextOfLatestToast()) && cellNames().equals(Arrays.asList("a.png")));
        assertFalse(activity.selectionMode);
        assertEquals(View.GONE, activity.selectionBar.getVisibility());

        holder("a.png").itemView.performLongClick();
        settle(() -> "已选 1".equals(activity.titleView.getText().toString()));
        clickDescription("取消选择");
        settle(() -> activity.tabs.getVisibility() == View.VISIBLE);
        assertFalse(activity.selectionMode);
        assertTrue(activity.selectedIds.isEmpty());
    }

    @Test
    public void changedAccountAsksToVerifyAgain() throws Exception {
        // Signing in to bob while the screen is stopped changes the account under it; on restart
        // the gallery notices and drops its loaded items until verified again.
        startWithPhotos("a.png");
        controller.pause().stop();
        AccountStandIn.setMember("bob", true);
        signIn(app, "bob", "secret2");
        controller.restart().resume();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("账号已改变，请重新验证 Pro", activity.noteView.getText().toString());
        assertEquals(Arrays.asList("查看 Pro 权益", "重新验证", "返回"), dialogItems());
        assertTrue(activity.allItems.isEmpty());
    }

    @Test
    public void membershipIsCheckedAgainAfterFiveMinutes() throws Exception {
        startWithPhotos("a.png");
        controller.pause();
        // Membership revoked during a short pause goes unnoticed: the earlier verification still
        // counts on resume.
        AccountStandIn.setMember("alice", false);
        controller.resume();
        settle(() -> true);
        assertTrue(activity.proVerified);

        controller.pause();
        // Moving the looper clock past five minutes makes the next resume verify again, which now
        // fails and empties the grid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        controller.resume();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(activity.proVerified);
        assertEquals("相册需要 Sync PRO 会员", activity.noteView.getText().toString());
        settle(() -> activity.photoList.getChildCount() == 0);
    }

    // --- rules

    @Test
    public void selectionStopsAtOneHundred() throws Exception {
        // 101 photos at times 1000 to 1100, one more than the selection cap.
        member();
        grantStorage();
        for (int i = 0; i < 101; i++) {
            image("DCIM/Many", "p" + i + ".png", 1000 + i);
        }
        start();
        // The long click selects one, and the loop asks for 100 more, so the last request goes
        // over the cap and is refused with a toast.
        activity.photoList.getChildAt(0).performLongClick();
        for (Object item : activity.allItems.subList(1, 101)) {
            activity.toggleSelection((MediaItem) item);
        }
        assertEquals(100, activity.selectedIds.size());
        assertEquals("每次最多选择 100 项", ShadowToast.getTextOfLatestToast());
        // Whether each of these toggles removes or adds, the count must end at 100.
        activity.toggleSelection((MediaItem) activity.allItems.get(0));
        activity.toggleSelection((MediaItem) activity.allItems.get(100));
        assertEquals(100, activity.selectedIds.size());
    }

    @Test
    public void aChangeInMediaStoreReloadsTheGrid() throws Exception {
        // b is inserted after start with a newer time; the grid must pick it up with no further
        // action from the test.
        startWithPhotos("a.png");
        image("DCIM/Camera", "b.png", 200);
        settle(() -> cellNames().equals(Arrays.asList("b.png", "a.png")));
    }

    @Test
    public void backLeavesViewerSelectionAndAlbumBeforeTheScreen() throws Exception {
        // Back unwinds one layer at a time: viewer, then selection, then album, and only then the
        // screen.
        startWithPhotos("a.png");
        click("相册");
        settle(() -> cellNames().equals(Arrays.asList("Camera")));
        holder("Camera").itemView.performClick();
        settle(() -> "Camera".equals(activity.titleView.getText().toString()) && cellNames().equals(Arrays.asList("a.png")));
        holder("a.png").itemView.performClick();
        assertNotNull(activity.viewerLayout);
        activity.onBackPressed();
        assertNull(activity.viewerLayout);
        holder("a.png").itemView.performLongClick();
        assertTrue(activity.selectionMode);
        activity.onBackPressed();
        assertFalse(activity.selectionMode);
        activity.onBackPressed();
        settle(() -> "albums".equals(activity.viewMode) && cellNames().equals(Arrays.asList("Camera")));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // --- helpers

    private void member() throws Exception {
        AccountStandIn.setMember("alice", true);
        signIn(app, "alice", "secret1");
    }

    private void grantStorage() {
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
    }

    /** The gallery started by a member with all-files access, on these photos in DCIM/Camera, modified at 100, 200 and on. */
    private void startWithPhotos(String... names) throws Exception {
        member();
        grantStorage();
        for (int i = 0; i < names.length; i++) {
            // Times 100, 200 and on follow argument order, so the last name is the newest and
            // comes first in the grid.
            image("DCIM/Camera", names[i], 100 * (i + 1));
        }
        start();
    }

    private void start() throws Exception {
        // setup() runs create, start and resume and a first layout, with an explicit intent.
        controller = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)).setup();
        activity = controller.get();
        // Until verification ended (or handed over to the sign-in screen) and the grid shows the
        // loaded photos
        settle(() -> (!activity.verifying || shadowOf(activity).peekNextStartedActivity() != null)
                && !activity.loading && activity.pendingLoad == null && !activity.photoList.isLayoutRequested()
                && activity.photoAdapter.getItemCount() == GalleryActivity.currentItems(activity).size());
    }

    /** Runs the main looper and lets the gallery's threads work until the condition holds. */
    private static void settle(BooleanSupplier done) throws Exception {
        // Up to 200 rounds, each moving the looper 50 ms and sleeping 10 ms of real time for
        // background threads: at most 10 s of looper time and 2 s of sleep.
        for (int i = 0; i < 200; i++) {
            idleFor(50);
            Thread.sleep(10);
            // The condition is first checked in the seventh round, so even settle(() -> true) lets
            // 350 ms of posted and delayed work run.
            if (i > 5 && done.getAsBoolean()) {
                return;
            }
        }
        // One last idle; then the condition must hold or the test fails with "not reached".
        idle();
        assertTrue("not reached", done.getAsBoolean());
    }

    private static File file(String dir, String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        // Makes the folder on first use; a folder that is already there does no harm.
        folder.mkdirs();
        return new File(folder, name);
    }

    private File image(String dir, String name, long modified) throws Exception {
        File file = file(dir, name);
        // A 60 by 40 solid-colour PNG gives the grid a real image to decode into a thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3080ff);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png", modified);
        return file;
    }

    private File video(String dir, String name, long modified) throws Exception {
        File file = file(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes: not a playable video, only a file for the row to point at.
            out.write(new byte[64]);
        }
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, "video/mp4", modified);
        return file;
    }

    private void insert(Uri collection, File file, String mimeType, long modified) {
        ContentValues values = new ContentValues();
        // Each row carries the file path, MIME type and modification time; the newest-first orders
        // these tests expect follow date_modified.
        values.put("_data", file.getPath());
        values.put("mime_type", mimeType);
        values.put("date_modified", modified);
        app.getContentResolver().insert(collection, values);
    }

    private int mediaStoreRows() {
        Bundle args = new Bundle();
        // Queries leave trashed rows out by default, so this asks for them to be included.
        args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE);
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, args, null)) {
            return cursor.getCount();
        }
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the started
        // activities in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The names the grid's cells show, in order: photo names, or album folder names. */
    private List<String> cellNames() {
        List<String> names = new ArrayList<>();
        // Only children attached to the RecyclerView are read, so items off screen never appear
        // here.
        for (int i = 0; i < activity.photoList.getChildCount(); i++) {
            ImageHolder holder = (ImageHolder) activity.photoList.getChildViewHolder(activity.photoList.getChildAt(i));
            // Cells are told apart by the thumbnail's content description, which holds the file or
            // album name.
            names.add(String.valueOf(holder.thumb.getContentDescription()));
        }
        return names;
    }

    private ImageHolder holder(String name) {
        for (int i = 0; i < activity.photoList.getChildCount(); i++) {
            ImageHolder holder = (ImageHolder) activity.photoList.getChildViewHolder(activity.photoList.getChildAt(i));
            if (name.contentEquals(holder.thumb.getContentDescription())) {
                return holder;
            }
        }
        // The failure lists what is on screen, to show where the test went astray.
        throw new AssertionError("no cell " + name + " in " + cellNames());
    }

    private ImageView thumb(String name) {
        return holder(name).thumb;
    }

    private List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /**
     * Serves two uses. With texts set and no description, it gathers every visible TextView's text
     * and returns null. With a description, it returns the first visible clickable view whose
     * content description or text matches.
     */
    private static View collect(View view, List<String> texts, String description) {
        // A hidden view hides its whole subtree, so nothing under a gone viewer or bar is
        // collected or clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && texts != null) {
            texts.add(((TextView) view).getText().toString());
        }
        if (description != null && view.hasOnClickListeners() && (description.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && description.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Topmost first: the viewer lies over the grid
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = collect(group.getChildAt(i), texts, description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the visible button with this description or text and lets the screen settle. */
    private void clickDescription(String description) throws Exception {
        View view = collect(activity.getWindow().getDecorView(), null, description);
        assertNotNull("no button " + description, view);
        view.performClick();
        // A condition that is true at once still runs seven rounds, letting the click's work
        // finish.
        settle(() -> true);
    }

    private void click(String text) throws Exception {
        clickDescription(text);
    }

    private List<String> dialogItems() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        // Only the Sync PRO dialog is read this way; any other dialog fails here.
        assertEquals("Sync PRO", String.valueOf(shadowOf(dialog).getTitle()));
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    private void choose(String label) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        assertTrue(label + " not in " + items, items.contains(label));
        // Picks by the label's index, so the test does not depend on the order of the items.
        shadowOf(dialog).clickOnItem(items.indexOf(label));
        settle(() -> true);
    }

    private void confirm(String message) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        // The positive button accepts the confirmation.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
    }

    private void swipe(float dx) throws Exception {
        // Moves in two steps, to half and then all of dx, over 60 ms, with y drifting 10 px: a
        // mostly horizontal drag, and -250 ends at x 50.
        View view = activity.viewerImage;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 205, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, 300 + dx, 210, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 300 + dx, 210, 0));
        settle(() -> true);
    }

    /**
     * The caller gives the time, so tests decide how far apart taps fall; nothing settles between
     * the two events of a tap.
     */
    private void tap(float x, float y, long time) {
        View view = activity.viewerImage;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0));
    }
}
