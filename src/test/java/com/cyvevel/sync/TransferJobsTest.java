/*
 * Exercises the transfer screens against a transfer service the test drives directly.
 * TransferStandIn plays the phone for one pairing token: it scans, reports progress, uploads,
 * cancels, expires the code or sends an app, and each test waits for the watch screen to show the
 * result. pair reads that token back out of the QR the watch draws, so every phone-side step
 * depends on it. Received files are checked under Download/Sync on the storage TestStorage sets
 * up. The share tests run the other way, fetching the watch's file over HTTP from the URL in its
 * QR, and the running controller is the state tearDown closes.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.await;
import static com.cyvevel.sync.TestScreens.awaitText;
import static com.cyvevel.sync.TestScreens.clickText;
import static com.cyvevel.sync.TestScreens.fileListConsented;
import static com.cyvevel.sync.TestScreens.signIn;
import static com.cyvevel.sync.TestScreens.visibleTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.cyvevel.oww.store.StoreInstallActivity;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.TransferStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Phone to watch (TransferActivity, StoreInstallActivity) and watch to phone (ShareActivity). */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private Application app;
    /**
     * Holds only the latest screen opened; a test that replaces a screen closes the earlier one
     * itself, as the first test does before opening the file list.
     */
    private ActivityController<?> running;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        app = RuntimeEnvironment.getApplication();
        // As on a device, the app's external files lie under the shared storage root that the
        // FileProvider serves.
        TestStorage.primary(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile());
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("TRANSFER", true).putBoolean("SHARE", true).commit();
        // Access is granted by default; the test of the request sets it to ignored before opening
        // the screen.
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void tearDown() {
        if (running != null) running.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        running = controller;
        return controller.get();
    }

    /** What the phone reads from the QR the watch shows. */
    private static String scanQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // The drawable's ARGB pixels feed zxing's luminance source. PURE_BARCODE tells the reader
        // the image holds only the code, so it decodes without searching for it, and a code it
        // cannot read throws and fails the test.
        return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked before the body, so an error reply fails here rather than as a
        // byte mismatch.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static File received(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sync"), name);
    }

    /** The transfer screen as home's "导入" opens it, its QR shown; gives the pairing token. */
    private String pair(TransferActivity activity) throws Exception {
        awaitText(activity, "等待手机扫码");
        assertEquals(View.VISIBLE, activity.qrImage.getVisibility());
        String url = scanQr(activity.qrImage);
        assertTrue(url, url.startsWith("https://api.syncapp.example/transfer/p/"));
        // The token is the last path segment, after the transfer prefix that the assert above
        // checks.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private TransferActivity openTransfer() {
        return open(TransferActivity.class, new Intent(app, TransferActivity.class));
    }

    @Test
    public void thePhoneScansAndSendsAFileThatLandsInDownloadSync() throws Exception {
        TransferActivity activity = openTransfer();
        String token = pair(activity);
        // Phone steps start only once the watch holds one open stream for the token, so no event
        // is sent before the screen listens.
        await("the push channel opens", () -> TransferStandIn.streams(token) == 1);

        TransferStandIn.scan(token);
        awaitText(activity, "手机已扫码");
        assertTrue(visibleTexts(activity).contains("请在手机网页选择要发送的文件"));
        TransferStandIn.uploading(token, "旅行.jpg", 2000, 500, 1);
        // 500 of 2000 bytes is a quarter, shown as 25%, with 0 of the 1 file done yet.
        awaitText(activity, "手机正在上传 0/1 · 25%");

        byte[] photo = new byte[2000];
        // Byte i is i cast to byte, so the values run 0 to 127, then -128 to -1, and repeat every
        // 256; a truncated or shifted copy fails the comparison.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
        TransferStandIn.upload(token, "旅行.jpg", photo);
        awaitText(activity, "已接收 1 个文件");
        assertArrayEquals(photo, Files.readAllBytes(received("旅行.jpg").toPath()));
        assertEquals("completed", TransferStandIn.status(token));

        clickText(activity, "打开");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The open button hands the file list the received file's folder, Download/Sync, as
        // open_directory and finishes the transfer screen; the file list is then built from that
        // same intent.
        assertEquals(received("旅行.jpg").getParent(), open.getStringExtra("open_directory"));
        assertTrue(activity.isFinishing());
        running.pause().stop().destroy();
        fileListConsented(app);
        // These are written before the file list is built, as setUp does for the transfer screens,
        // so it can open straight onto the folder.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("DIRECTORY", true).commit();
        MainActivity files = open(MainActivity.class, open);
        awaitText(files, "旅行.jpg");
    }

    @Test
    public void aTakenNameGetsANumberAndOddCharactersAreReplaced() throws Exception {
        received("a.txt").getParentFile().mkdirs();
        // A file named a.txt holding the single byte 9 is already there before the upload of the
        // same name.
        Files.write(received("a.txt").toPath(), new byte[] {9});
        TransferActivity activity = openTransfer();
        String token = pair(activity);
        TransferStandIn.upload(token, "a.txt", "first".getBytes(StandardCharsets.UTF_8));
        TransferStandIn.upload(token, "x/y:z.txt", "second".getBytes(StandardCharsets.UTF_8));
        awaitText(activity, "已接收 2 个文件");
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(received("a.txt").toPath()));
        assertEquals("first", new String(Files.readAllBytes(received("a (1).txt").toPath()), StandardCharsets.UTF_8));
        // The existing a.txt keeps its byte, and the upload of that name lands as a (1).txt.
        // x/y:z.txt becomes x_y_z.txt, with the slash and the colon each replaced by an
        // underscore.
        assertEquals("second", new String(Files.readAllBytes(received("x_y_z.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aCancelOnThePhoneShowsItsTextAndAnExpiredCodeAsksForANewTransfer() throws Exception {
        TransferActivity activity = openTransfer();
        String token = pair(activity);
        TransferStandIn.scan(token);
        TransferStandIn.cancel(token);
        awaitText(activity, "传输已取消");
        // Both a cancel and an expiry set the QR to GONE, so the stale code is no longer on
        // screen.
        assertEquals(View.GONE, activity.qrImage.getVisibility());

        clickText(activity, "重新传输");
        String second = pair(activity);
        // Transferring again pairs anew, with a different token.
        assertFalse(second.equals(token));
        TransferStandIn.expire(second);
        awaitText(activity, "二维码已过期，请重新传输");
        assertEquals(View.GONE, activity.qrImage.getVisibility());
    }

    @Test
    public void withoutStorageAccessTheTransferAsksForItFirst() throws Exception {
        allFilesAccess(app, AppOpsManager.MODE_IGNORED);
        TransferActivity activity = openTransfer();
        assertTrue(visibleTexts(activity).contains("需要存储授权"));
        clickText(activity, "授权存储");
        // With the app-op ignored, the screen asks for access first, and its button starts the
        // system settings action for all-files access.
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());

        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        // The grant is given back, then pause and resume stand for returning from settings;
        // pairing reaching its QR shows the screen checked again.
        running.pause().resume();
        pair(activity);
    }

    @Test
    public void anAppFromTheStoreGoesToTheInstaller() throws Exception {
        TransferActivity activity = openTransfer();
        String token = pair(activity);
        byte[] apk = "PK-app".getBytes(StandardCharsets.UTF_8);
        long job = TransferStandIn.sendApp(token, apk);
        await("the install screen opens", () -> {
            // peek leaves the intent queued, so getNextStartedActivity below reads that same
            // intent.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && StoreInstallActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(token, install.getStringExtra("token"));
        // The install screen carries the pairing token and the job number that sendApp returned;
        // with an unknown job it fails, as the next test shows.
        assertEquals(job, install.getLongExtra("job", 0));

        StoreInstallActivity store = open(StoreInstallActivity.class, install);
        awaitText(store, "请在系统安装器中确认");
        Intent installer = shadowOf(store).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the provider whose authority is the package name
        // plus .files. The URI points to the file the store screen wrote, and that file's bytes
        // equal the app that was sent.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".files", store.apkFile), installer.getData());
        assertArrayEquals(apk, Files.readAllBytes(store.apkFile.toPath()));
    }

    @Test
    public void aJobThatIsGoneShowsTheInstallFailure() throws Exception {
        TransferActivity activity = openTransfer();
        String token = pair(activity);
        // 42 is a job number the service never handed out for this token.
        StoreInstallActivity store = open(StoreInstallActivity.class, new Intent(app, StoreInstallActivity.class)
                .putExtra("token", token).putExtra("job", 42L));
        awaitText(store, "安装失败");
        assertTrue(visibleTexts(store).contains("安装任务已失效"));
        assertTrue(visibleTexts(store).contains("返回"));
    }

    private File shared() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "报告.pdf");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[5000];
        // 5000 bytes of i*7 cast to byte, saved in Download as the file to share.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private ShareActivity openShare(File file) {
        return open(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("file_path", file.getPath()));
    }

    @Test
    public void aMemberSharesAFileAndThePhoneDownloadsItsBytes() throws Exception {
        File file = shared();
        signIn(app, "alice", "secret1");
        AccountStandIn.setMember("alice", true);
        ShareActivity activity = openShare(file);
        awaitText(activity, "等待手机扫描下载");
        assertTrue(visibleTexts(activity).contains("二维码有效 24 小时 · 文件不会在服务器执行"));
        // Once the account is a member, the URL in the QR serves the file's exact bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()), get(scanQr(activity.qrImage)));
    }

    @Test
    public void aNonMemberFileDoesNotLeaveTheWatch() throws Exception {
        File file = shared();
        signIn(app, "alice", "secret1");
        ShareActivity activity = openShare(file);
        awaitText(activity, "文件未离开手表");
        assertTrue(visibleTexts(activity).contains("分享到手机需要 Sync PRO 会员"));
        // The screen says the file stayed on the watch and shows no QR.
        assertEquals(View.GONE, activity.qrImage.getVisibility());
    }

    @Test
    public void withoutSignInTheShareStopsAtTheAccountCheck() throws Exception {
        // There is no sign-in at all, so the share stops at the account before membership is
        // asked.
        ShareActivity activity = openShare(shared());
        awaitText(activity, "文件未离开手表");
        assertTrue(visibleTexts(activity).contains("请先登录统一账号"));
    }
}
