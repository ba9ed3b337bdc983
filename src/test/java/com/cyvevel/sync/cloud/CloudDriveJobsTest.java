/*
 * Drives the cloud drive screens and the transfer service end to end under Robolectric, tapping
 * through them as a user would. Each test signs an account in through TestScreens and stores drive
 * credentials with AccountRepo, as a finished QR login would. It then opens CloudDriveActivity or
 * CloudDriveLoginActivity and waits on visible text, because drive requests finish off the main
 * thread. Logins, downloads and reader screens that the app only asks Android to start are built
 * by hand from the recorded intents. The static CloudTransferService.transferState and the
 * first-use guide preference are reset before every test.
 */
package com.cyvevel.sync.cloud;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.await;
import static com.cyvevel.sync.TestScreens.awaitText;
import static com.cyvevel.sync.TestScreens.clickText;
import static com.cyvevel.sync.TestScreens.findVisibleText;
import static com.cyvevel.sync.TestScreens.signIn;
import static com.cyvevel.sync.TestScreens.target;
import static com.cyvevel.sync.TestScreens.tick;
import static com.cyvevel.sync.TestScreens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.SyncMembershipActivity;
import com.cyvevel.sync.TestStorage;
import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.core.AccountRepo;
import com.cyvevel.sync.core.CloudProvider;
import com.cyvevel.sync.core.TransferState;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.AliyunDriveStandIn;
import com.cyvevel.sync.stubs.BaiduDriveStandIn;
import com.cyvevel.sync.stubs.CloudDriveFiles;
import com.cyvevel.sync.stubs.QuarkDriveStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The cloud drive jobs, driven through the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveJobsTest {
    private Application app;
    /**
     * Controller of the most recently opened activity; tearDown destroys only this one, and the
     * rotation test recreates it.
     */
    private ActivityController<?> running;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        // A second account exists so cancellingOrChangingTheAccountStopsTheTransfer can switch to
        // it mid-download.
        AccountStandIn.addAccount("bob", "bob@example.com", "secret2");
        AliyunDriveStandIn.start();
        QuarkDriveStandIn.start();
        BaiduDriveStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Marks the cloud first-use guide as seen so screens open straight to their content;
        // providerListShowsTheGuideFirstThenEachDrivesLabel clears it to see the guide.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("CLOUD", true).commit();
        TestStorage.primary();
        // Until the user allows it in the settings the app has no all-files access.
        allFilesAccess(app, AppOpsManager.MODE_DEFAULT);
        // transferState is static and outlives each test, so a fresh TransferState replaces it
        // before a test can read an earlier job's progress or message.
        CloudTransferService.transferState = new TransferState(false, null, null, null, 63);
    }

    @After
    public void tearDown() {
        // running stays null in tests that open nothing, so there is nothing to destroy.
        if (running != null) running.pause().stop().destroy();
    }

    /** Signed in as alice, a member. */
    private void member() {
        // Membership is granted only after sign-in; aNonMemberIsAskedToSubscribe skips this step
        // to reach the subscribe prompt.
        signIn(app, "alice", "secret1");
        AccountStandIn.setMember("alice", true);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its first screen is
        // drawn before the test looks at it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        running = controller;
        return controller.get();
    }

    private CloudDriveActivity openDrives() {
        return open(CloudDriveActivity.class, new Intent(app, CloudDriveActivity.class));
    }

    /** Stores a drive login for the signed-in account, as a finished QR login does. */
    private void driveSignedIn(CloudProvider provider, JSONObject credentials) {
        // Credentials are filed under repo.accountId(), the account signed in at the time, so
        // callers sign in first.
        AccountRepo repo = new AccountRepo(app, Context.MODE_PRIVATE);
        repo.update(provider, credentials, repo.accountId());
    }

    private JSONObject aliCredentials() throws Exception {
        // ALI credentials carry only a refresh token issued by AliyunDriveStandIn.
        return new JSONObject().put("refresh_token", AliyunDriveStandIn.issueRefreshToken());
    }

    /** The drive's file list, its root folder shown. */
    private CloudDriveActivity filesOf(CloudProvider provider) throws InterruptedException {
        CloudDriveActivity activity = openDrives();
        // The provider row opens its page with the view-files button; the listing loads
        // asynchronously, and the refresh button appearing marks the root folder as shown.
        clickText(activity, provider.title);
        awaitText(activity, "查看文件");
        clickText(activity, "查看文件");
        awaitText(activity, "刷新");
        return activity;
    }

    @Test
    public void providerListShowsTheGuideFirstThenEachDrivesLabel() throws Exception {
        // Clearing the preference brings the first-use guide back; dismissing it must write
        // CLOUD=true again.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().clear().commit();
        member();
        driveSignedIn(CloudProvider.QUARK, new JSONObject().put("cookie", QuarkDriveStandIn.signIn()).put("label", "夸克小号"));
        CloudDriveActivity activity = openDrives();
        assertTrue(visibleTexts(activity).contains("首次使用说明"));
        clickText(activity, "我知道了");
        assertTrue(app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).getBoolean("CLOUD", false));
        // A row shows the stored credential's label when it has one, as QUARK does here, and the
        // QR-login hint otherwise.
        String providers = visibleTexts(activity);
        assertTrue(providers, providers.contains("阿里云盘\n手机扫码登录 · 凭据保存到本机"));
        assertTrue(providers, providers.contains("夸克网盘\n夸克小号"));
        assertTrue(providers, providers.contains("百度网盘\n手机扫码登录 · 凭据保存到本机"));

        clickText(activity, "PRO 权益");
        // The membership screen is only recorded as started, so its class name is read from the
        // shadow.
        assertEquals(SyncMembershipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aliQrLoginShowsScannedConfirmsAndStoresTheCredentials() throws Exception {
        member();
        CloudDriveActivity drives = openDrives();
        clickText(drives, "阿里云盘");
        // With no drive credentials the tap starts CloudDriveLoginActivity for a result;
        // Robolectric only records that intent, so the test opens it itself.
        Intent login = shadowOf(drives).getNextStartedActivityForResult().intent;
        CloudDriveLoginActivity activity = open(CloudDriveLoginActivity.class, login);
        awaitText(activity, "请用阿里云盘 App 扫码确认");
        assertEquals(View.VISIBLE, activity.qrView.getVisibility());
        assertNotNull(activity.currentQrCode.content);

        // The code status moves from SCANED to CONFIRMED, as a phone would report it; the screen
        // notices each change only when it next polls, hence the waits.
        AliyunDriveStandIn.setCodeStatus(AliyunDriveStandIn.lastCode(), "SCANED");
        awaitText(activity, "已扫码，请在手机上确认");
        AliyunDriveStandIn.setCodeStatus(AliyunDriveStandIn.lastCode(), "CONFIRMED");
        await("the login finishes", activity::isFinishing);
        // A confirmed login finishes with RESULT_OK once the credentials, carrying the label the
        // drive reports, are saved.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject stored = new AccountRepo(app, Context.MODE_PRIVATE).credentials(CloudProvider.ALI);
        assertEquals("阿里测试", stored.getString("label"));

        // The login's result is handed back to the drives screen by hand; tick() then runs the
        // main looper so the page shows the label with view-files and sign-out buttons.
        shadowOf(drives).receiveResult(login, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        tick();
        String page = visibleTexts(drives);
        assertTrue(page, page.contains("阿里测试") && page.contains("查看文件") && page.contains("退出账号"));
    }

    @Test
    public void anExpiredCodeIsRefreshedOnRequest() throws Exception {
        member();
        CloudDriveLoginActivity activity = open(CloudDriveLoginActivity.class,
                new Intent(app, CloudDriveLoginActivity.class).putExtra("provider", "ALI"));
        awaitText(activity, "请用阿里云盘 App 扫码确认");
        String first = AliyunDriveStandIn.lastCode();
        // An expired code hides the QR view and offers a refresh; refreshing must request a new
        // code rather than show the old one again.
        AliyunDriveStandIn.setCodeStatus(first, "EXPIRED");
        awaitText(activity, "二维码已过期，请刷新");
        assertEquals(View.GONE, activity.qrView.getVisibility());

        clickText(activity, "刷新二维码");
        awaitText(activity, "请用阿里云盘 App 扫码确认");
        assertFalse(first.equals(AliyunDriveStandIn.lastCode()));
        assertEquals(View.VISIBLE, activity.qrView.getVisibility());

        // Opened for no known drive, the screen closes at once.
        ActivityController<CloudDriveLoginActivity> unknown = Robolectric.buildActivity(CloudDriveLoginActivity.class, new Intent(app, CloudDriveLoginActivity.class)).setup();
        assertTrue(unknown.get().isFinishing());
        unknown.pause().stop().destroy();
    }

    @Test
    public void withoutAnAccountSessionTheLoginAsksToSignInFirst() throws Exception {
        CloudDriveLoginActivity activity = open(CloudDriveLoginActivity.class,
                new Intent(app, CloudDriveLoginActivity.class).putExtra("provider", "ALI"));
        // Without an account session the login screen sends the user to AuthActivity before asking
        // any drive for a code.
        await("the sign-in screen opens", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Pausing and resuming acts as coming back from sign-in without signing in; the screen
        // then asks for sign-in, and lastCode() stays null because no QR code was requested.
        running.pause().resume();
        awaitText(activity, "尚未登录，会员功能需登录");
        assertNull(AliyunDriveStandIn.lastCode());
    }

    @Test
    public void aNonMemberIsAskedToSubscribe() throws Exception {
        signIn(app, "alice", "secret1");
        // Drive credentials exist, yet without membership the file list is refused with the
        // subscribe prompt.
        driveSignedIn(CloudProvider.ALI, aliCredentials());
        CloudDriveActivity activity = openDrives();
        clickText(activity, "阿里云盘");
        clickText(activity, "查看文件");
        awaitText(activity, "请先开通 Sync文件会员");
    }

    @Test
    public void browsingEntersFoldersPagesAndGoesBack() throws Exception {
        member();
        CloudDriveFiles files = QuarkDriveStandIn.files();
        // The root holds one folder and 100 files, 101 entries, more than the first page shows:
        // note099.txt appears only after tapping next page.
        CloudDriveFiles.Entry photos = files.addFolder("0", "照片");
        // 1536 bytes is listed as 1.5 KB (1536 / 1024), and the one-byte notes as 1 B.
        files.addFile(photos.id, "cat.jpg", new byte[1536]);
        for (int i = 0; i < 100; i++) {
            files.addFile("0", String.format("note%03d.txt", i), new byte[]{1});
        }
        driveSignedIn(CloudProvider.QUARK, new JSONObject().put("cookie", QuarkDriveStandIn.signIn()));
        CloudDriveActivity activity = filesOf(CloudProvider.QUARK);
        String first = visibleTexts(activity);
        assertTrue(first, first.contains("📁 照片\n文件夹") && first.contains("note000.txt\n1 B") && first.contains("下一页"));
        assertFalse(first.contains("note099.txt"));

        clickText(activity, "下一页");
        awaitText(activity, "note099.txt");
        // Later pages offer a way back to the first page.
        assertTrue(visibleTexts(activity).contains("回到第一页"));
        clickText(activity, "回到第一页");
        awaitText(activity, "📁 照片");

        clickText(activity, "📁 照片");
        awaitText(activity, "cat.jpg\n1.5 KB");
        // Inside a folder the list offers its parent folder.
        assertTrue(visibleTexts(activity).contains("上级文件夹"));
        // dog.jpg is added after the folder was listed, so it shows only once refresh fetches the
        // folder again.
        files.addFile(photos.id, "dog.jpg", new byte[3]);
        clickText(activity, "刷新");
        awaitText(activity, "dog.jpg");
        // The first back returns from the folder to the root list; the second returns from the
        // list to the drive page with its view-files button.
        clickText(activity, "返回");
        awaitText(activity, "📁 照片");
        clickText(activity, "返回");
        awaitText(activity, "查看文件");
    }

    @Test
    public void aFailedLoadOffersLoginAgainAndCancel() throws Exception {
        member();
        driveSignedIn(CloudProvider.ALI, aliCredentials());
        CloudDriveActivity activity = openDrives();
        clickText(activity, "阿里云盘");
        // Revoking tokens after the drive page is open makes the listing fail, which brings up the
        // error with re-login and cancel choices.
        AliyunDriveStandIn.revokeTokens();
        clickText(activity, "查看文件");
        awaitText(activity, "云盘请求失败");
        assertTrue(visibleTexts(activity).contains("重新登录") && visibleTexts(activity).contains("取消"));
        clickText(activity, "重新登录");
        // Re-login starts CloudDriveLoginActivity for the same drive, passed as the provider
        // extra.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ALI", login.getStringExtra("provider"));
    }

    @Test
    public void longPressShowsDetailsAndRenamesAndTrashes() throws Exception {
        member();
        CloudDriveFiles files = AliyunDriveStandIn.files();
        byte[] data = new byte[2048];
        CloudDriveFiles.Entry report = files.addFile("root", "report.pdf", data);
        files.addFile("root", "keep.txt", new byte[1]);
        driveSignedIn(CloudProvider.ALI, aliCredentials());
        CloudDriveActivity activity = filesOf(CloudProvider.ALI);

        // The long press opens the details: 2048 bytes shows as 2.0 KB, and the SHA-1 of the
        // content appears in upper case.
        target(activity, "report.pdf").performLongClick();
        tick();
        String details = visibleTexts(activity);
        assertTrue(details, details.contains("文件详情") && details.contains("大小\n2.0 KB") && details.contains("网盘\n阿里云盘")
                && details.contains("SHA-1\n" + CloudDriveFiles.digest("SHA-1", data).toUpperCase()));

        clickText(activity, "重命名");
        // The rename box starts out holding the current name, which is how the test finds it.
        TextView input = findVisibleText(activity, "report.pdf");
        assertTrue(input instanceof EditText);
        // A name with a slash is refused with the naming-rule message and the dialog stays open,
        // so the same box is used for the second try.
        input.setText("a/b.pdf");
        clickText(activity, "确定");
        awaitText(activity, "名称不能包含斜杠、特殊符号或首尾空格");
        input.setText("summary.pdf");
        clickText(activity, "确定");
        // The rename reaches the drive off the main thread, so the test waits on the drive's entry
        // before checking the list.
        await("the drive renames the file", () -> "summary.pdf".equals(files.find(report.id).name));
        awaitText(activity, "summary.pdf\n2.0 KB");

        target(activity, "summary.pdf").performLongClick();
        tick();
        // Moving to the recycle bin asks for confirmation first. Only after confirming does the
        // file leave both the list and the drive, while keep.txt stays.
        clickText(activity, "移至回收站");
        assertTrue(visibleTexts(activity).contains("移至回收站？"));
        clickText(activity, "确定");
        await("the file leaves the list", () -> !visibleTexts(activity).contains("summary.pdf") && visibleTexts(activity).contains("keep.txt"));
        assertNull(files.find(report.id));
    }

    /** A download's page, its job handed to the transfer service the way Android would. */
    private ServiceController<CloudTransferService> startDownload(CloudDriveActivity activity, String name) throws Exception {
        target(activity, name).performClick();
        // The tap only asks Android to start CloudTransferService. The recorded intent becomes a
        // real service with startId 1, and the controller is returned so a test can send later
        // commands or destroy it.
        await("a transfer starts:\n" + visibleTexts(activity), () -> shadowOf(app).peekNextStartedService() != null);
        return Robolectric.buildService(CloudTransferService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** A member with file access, big.bin listed in Aliyun's root. */
    private CloudDriveActivity bigFileListed() throws Exception {
        member();
        // All-files access is granted up front, so a tap downloads at once instead of sending the
        // user to settings.
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        // A 300000-byte file, used by the tests that cancel a download or keep one running across
        // a recreate.
        AliyunDriveStandIn.files().addFile("root", "big.bin", new byte[300000]);
        driveSignedIn(CloudProvider.ALI, aliCredentials());
        return filesOf(CloudProvider.ALI);
    }

    private static File downloads() {
        // Downloads are saved under download/sync/yun in external storage, where the tests read or
        // check them.
        return new File(Environment.getExternalStorageDirectory(), "download/sync/yun");
    }

    @Test
    public void downloadNeedsAllFilesAccessThenOpensInTheReaderAndIsCached() throws Exception {
        member();
        // Registers txt as text/plain so the downloaded notes.txt has a known type when it is
        // opened.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        byte[] text = "云盘里的笔记".getBytes(StandardCharsets.UTF_8);
        AliyunDriveStandIn.files().addFile("root", "notes.txt", text);
        driveSignedIn(CloudProvider.ALI, aliCredentials());
        CloudDriveActivity activity = filesOf(CloudProvider.ALI);

        clickText(activity, "notes.txt");
        // Without all-files access a tap downloads nothing; it shows the permission hint and opens
        // the system settings page for that access.
        assertTrue(visibleTexts(activity).contains("请授予文件访问权限后重试"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        ServiceController<CloudTransferService> service = startDownload(activity, "notes.txt");
        // The service runs in the foreground with a progress notification whose maximum is 100.
        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Sync 云盘", shadowOf(progress).getContentTitle());
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Intent reader = null;
        // Polls up to 500 times at 10 ms, about five seconds, ticking the main looper each time
        // and skipping any started activity that is not ReaderActivity.
        for (int i = 0; i < 500 && reader == null; i++) {
            Thread.sleep(10);
            tick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && ReaderActivity.class.getName().equals(next.getComponent().getClassName())) reader = next;
        }
        assertNotNull("the file did not open in the reader:\n" + visibleTexts(activity), reader);
        // The reader gets the file's display name, and the bytes saved on disk must decode back to
        // the original UTF-8 text.
        assertEquals("notes.txt", reader.getStringExtra("display_name"));
        File saved = new File(downloads(), "notes.txt");
        assertEquals("云盘里的笔记", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // The next tap finds the copy on the watch.
        clickText(activity, "notes.txt");
        String cached = visibleTexts(activity);
        // For a downloaded file the dialog shows the canonical local path, and its open button
        // starts ReaderActivity.
        assertTrue(cached, cached.contains("本地已下载") && cached.contains(saved.getCanonicalPath()));
        clickText(activity, "打开本地文件");
        assertEquals(ReaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingOrChangingTheAccountStopsTheTransfer() throws Exception {
        CloudDriveActivity activity = bigFileListed();

        // The cancel reaches the service before its job has started.
        ServiceController<CloudTransferService> service = startDownload(activity, "big.bin");
        // Cancelling sends the service another start intent. Delivered as startId 2, it must stop
        // the job, leave no file behind and end transferState's active flag.
        target(activity, "取消下载").performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(visibleTexts(activity).contains("下载已取消"));
        await("the transfer ends", () -> !CloudTransferService.transferState.active);
        assertFalse(new File(downloads(), "big.bin").exists());
        service.destroy();

        clickText(activity, "返回");
        // The second account is made a member before the switch, so only the account change, not
        // membership, can stop the download.
        AccountStandIn.setMember("bob", true);
        ServiceController<CloudTransferService> second = startDownload(activity, "big.bin");
        signIn(app, "bob", "secret2");
        awaitText(activity, "统一账号已改变，传输已停止");
        assertFalse(new File(downloads(), "big.bin").exists());
        second.destroy();
    }

    @Test
    public void turningTheWatchKeepsARunningDownloadAndItsPage() throws Exception {
        ServiceController<CloudTransferService> service = startDownload(bigFileListed(), "big.bin");
        // recreate() rebuilds the activity as a configuration change would. The new instance must
        // not start the service again and must still show the cancel button, while the running job
        // completes the file.
        CloudDriveActivity turned = (CloudDriveActivity) running.recreate().get();
        assertNull(shadowOf(app).peekNextStartedService());
        assertNotNull(findVisibleText(turned, "取消下载"));
        await("the download completes", () -> new File(downloads(), "big.bin").exists());
        service.destroy();
    }

    @Test
    public void loggingOutOfADriveKeepsItsDownloads() throws Exception {
        member();
        File kept = new File(downloads(), "old.txt");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        // Signing out of the drive drops only BAIDU's credentials and returns its row to the
        // QR-login hint; files already downloaded stay.
        driveSignedIn(CloudProvider.BAIDU, new JSONObject().put("cookie", BaiduDriveStandIn.signIn()).put("label", "百度测试"));
        CloudDriveActivity activity = openDrives();
        clickText(activity, "百度网盘");
        clickText(activity, "退出账号");
        assertTrue(visibleTexts(activity).contains("百度网盘\n手机扫码登录 · 凭据保存到本机"));
        assertNull(new AccountRepo(app, Context.MODE_PRIVATE).credentials(CloudProvider.BAIDU));
        assertTrue(kept.exists());
    }

    @Test
    public void aCopyJobUploadsTheFileToTheOtherDrive() throws Exception {
        member();
        // 5 MiB plus 7 bytes, 5242887, filled with (byte)(i * 31) so the content varies and the
        // MD5 comparison would catch bytes lost or reordered on the way.
        byte[] data = new byte[5 * 1024 * 1024 + 7];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        CloudDriveFiles.Entry source = QuarkDriveStandIn.files().addFile("0", "video.bin", data);
        driveSignedIn(CloudProvider.QUARK, new JSONObject().put("cookie", QuarkDriveStandIn.signIn()));
        driveSignedIn(CloudProvider.ALI, aliCredentials());
        JSONObject plan = new JSONObject().put("mode", "copy").put("provider", "QUARK").put("target", "ALI")
                .put("node", new JSONObject().put("id", source.id)
                        .put("name", "video.bin").put("folder", false).put("size", data.length));
        // The copy job starts straight from a plan, bypassing the screens; startCloudJob only asks
        // for the service, which the test then builds and starts itself.
        CloudTransferService.JOBS.startCloudJob(app, plan);
        Robolectric.buildService(CloudTransferService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Completion is reported through the static transferState message; the copy is then looked
        // up at /video.bin in the target drive's root.
        await("the copy finishes", () -> "传输完成".equals(CloudTransferService.transferState.message));
        CloudDriveFiles.Entry copy = AliyunDriveStandIn.files().byPath("/video.bin");
        assertNotNull(copy);
        assertEquals(CloudDriveFiles.digest("MD5", data), CloudDriveFiles.digest("MD5", copy.data));
    }
}
