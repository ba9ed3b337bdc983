/*
 * Robolectric tests for the optional app update. UpdateStandIn publishes a release, a verified
 * member opens a cloud screen, and each test follows the check that screen triggers through to the
 * update screen, the download, the installer intent or the stored deferral. setUp starts the
 * account, drive and update servers, places the app's storage root, marks the cloud guide as seen
 * and signs in a member. tearDown closes both screens and unregisters the update host. The helpers
 * wait first for the host's check count and then for the screen's loading flag, and only then read
 * which activity was started.
 */
package com.cyvevel.oww.update;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.await;
import static com.cyvevel.sync.TestScreens.clickText;
import static com.cyvevel.sync.TestScreens.findVisibleText;
import static com.cyvevel.sync.TestScreens.signIn;
import static com.cyvevel.sync.TestScreens.visibleTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cyvevel.sync.TestStorage;
import com.cyvevel.sync.cloud.CloudDriveLoginActivity;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.AliyunDriveStandIn;
import com.cyvevel.sync.stubs.StubHttpsServer;
import com.cyvevel.sync.stubs.UpdateStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The optional update, offered while the cloud screen is visible to a verified member. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobsTest {
    /**
     * These bytes are served as the release's package; installerBytes reads the downloaded file
     * back so the first test can compare it with them.
     */
    private static final byte[] APK = "PK-update-1.1".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private ActivityController<CloudDriveLoginActivity> cloud;
    private ActivityController<AppUpdateActivity> update;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        AliyunDriveStandIn.start();
        UpdateStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // As on a device, the app's external files lie under the shared storage root that the
        // FileProvider serves.
        TestStorage.primary(app.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile());
        // commit rather than apply, so the value is written before any screen reads it.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("CLOUD", true).commit();
        signIn(app, "alice", "secret1");
        // Member status is set on the account server after sign-in; the cloud screen's access
        // check then finds the account verified.
        AccountStandIn.setMember("alice", true);
    }

    @After
    public void tearDown() {
        // Either controller is null when a test ended before building that screen.
        if (update != null) update.pause().stop().destroy();
        if (cloud != null) cloud.pause().stop().destroy();
        // Every verified screen asks the update host: later test classes must not be offered this release.
        StubHttpsServer.unregister(UpdateStandIn.HOST);
    }

    /**
     * A cloud screen (the drive login, which checks the member's access as it opens); the verified
     * access asks for an update, and so does every later resume.
     */
    private CloudDriveLoginActivity verifiedCloudScreen() throws InterruptedException {
        // setup() runs the activity through create, start and resume, and the screen's access
        // check starts in that sequence.
        cloud = Robolectric.buildActivity(CloudDriveLoginActivity.class,
                new Intent(app, CloudDriveLoginActivity.class).putExtra("provider", "ALI")).setup();
        CloudDriveLoginActivity activity = cloud.get();
        // No update check is expected until accessManager.loggedIn turns true.
        await("access is verified", () -> activity.accessManager.loggedIn);
        return activity;
    }

    /** Waits for the update check to answer; gives the update screen it opened, if any. */
    private Intent checked(CloudDriveLoginActivity activity, int checks) throws InterruptedException {
        // checks is the running total the host should have seen: 1 after the screen opens, then 2
        // and 3 after each resume in laterDefersThatVersionUntilItsTime.
        await("the update host is asked", () -> UpdateStandIn.checks() == checks);
        // An answer from the host is not enough: the screen starts the update activity only after
        // its own loading flag clears.
        await("the answer is in", () -> !activity.accessManager.updateChecks.loading);
        Intent offered = null;
        // Drains every started activity and keeps the last AppUpdateActivity, so other intents
        // ahead in the queue cannot hide it and none are left over for a later call.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null && AppUpdateActivity.class.getName().equals(next.getComponent().getClassName())) {
                offered = next;
            }
        }
        return offered;
    }

    /** The cloud screen is left for a while and comes back. */
    private Intent resumeAndCheck(CloudDriveLoginActivity activity, Duration away, int checks) throws InterruptedException {
        cloud.pause();
        // Only the main looper's clock moves. The 31 minutes used by the tests is just past the
        // 30-minute gap between checks.
        shadowOf(Looper.getMainLooper()).idleFor(away);
        cloud.resume();
        return checked(activity, checks);
    }

    private AppUpdateActivity openUpdate(Intent intent) {
        update = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup();
        return update.get();
    }

    /** The APK the installer was handed, through the app's FileProvider. */
    private byte[] installerBytes(AppUpdateActivity activity) throws Exception {
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // The installer intent must be the next activity started, so nothing else may start an
        // activity before this call.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The authority is the package name plus ".files", and the URI has to name the very file
        // the activity downloaded.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".files", activity.apkFile), installer.getData());
        // Reads the file back from disk, so the caller checks the downloaded contents rather than
        // the intent alone.
        return Files.readAllBytes(activity.apkFile.toPath());
    }

    @Test
    public void aNewerVersionIsOfferedAndItsCheckedApkGoesToTheInstaller() throws Exception {
        UpdateStandIn.publish(app.getPackageName(), "1.1", APK, "optional", "1.0");
        // One check is expected: the one the verified screen makes as it opens.
        Intent offered = checked(verifiedCloudScreen(), 1);
        assertNotNull("the update screen opens", offered);

        AppUpdateActivity activity = openUpdate(offered);
        assertTrue(visibleTexts(activity), visibleTexts(activity).contains("发现新版本 1.1"));
        clickText(activity, "立即更新");
        // The screen text in the message is captured when the wait begins, not when it times out.
        await("the download ends:\n" + visibleTexts(activity), () -> visibleTexts(activity).contains("下载完成，请确认安装"));
        assertArrayEquals(APK, installerBytes(activity));
    }

    @Test
    public void aWrongChecksumFailsWithItsMessage() throws Exception {
        UpdateStandIn.publish(app.getPackageName(), "1.1", APK, "optional", "1.0");
        // Only the published checksum is altered and the bytes stay the same, so the failure can
        // only come from the comparison.
        UpdateStandIn.corruptChecksum(app.getPackageName());
        AppUpdateActivity activity = openUpdate(checked(verifiedCloudScreen(), 1));
        clickText(activity, "立即更新");
        await("the download fails:\n" + visibleTexts(activity), () -> visibleTexts(activity).contains("安装包校验失败"));
        // A failed check leaves no file behind and starts no installer.
        assertFalse(activity.apkFile.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterDefersThatVersionUntilItsTime() throws Exception {
        UpdateStandIn.publish(app.getPackageName(), "1.1", APK, "optional", "1.0");
        CloudDriveLoginActivity screen = verifiedCloudScreen();
        AppUpdateActivity activity = openUpdate(checked(screen, 1));
        clickText(activity, "稍后");
        // Choosing later closes the update screen at once.
        assertTrue(activity.isFinishing());

        // The next check comes after 30 minutes; the deferral holds for the metadata's 24 hours.
        assertNull(resumeAndCheck(screen, Duration.ofMinutes(31), 2));
        SharedPreferences stored = app.getSharedPreferences("official_app_update", Context.MODE_PRIVATE);
        assertEquals("1.1", stored.getString("deferred", null));
        // Gives 24 when more than 23.9 hours remain and 0 otherwise; for example, 24 hours less a
        // few seconds of test run is about 23.99, which gives 24.
        long hours = (stored.getLong("deferred_until", 0) - System.currentTimeMillis()) / 3600000.0 > 23.9 ? 24 : 0;
        assertEquals(24, hours);
        // Its time has come (the app reads the wall clock, which the test cannot move).
        stored.edit().putLong("deferred_until", System.currentTimeMillis() - 1).commit();
        // With the deferral expired, the third check offers the same version again.
        assertNotNull(resumeAndCheck(screen, Duration.ofMinutes(31), 3));
    }

    @Test
    public void aForcedUpdateClosesTheAppOnBack() throws Exception {
        // This release is published with policy "optional", yet the screen is forced, so forcing
        // follows from the versions passed to publish, not from the policy.
        UpdateStandIn.publish(app.getPackageName(), "2.0", APK, "optional", "1.5");
        AppUpdateActivity activity = openUpdate(checked(verifiedCloudScreen(), 1));
        assertTrue(activity.forceUpdate);
        // A forced update shows no later button.
        assertNull(findVisibleText(activity, "稍后"));
        activity.onBackPressed();
        // Back finishes the forced screen; only isFinishing is checked.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        UpdateStandIn.publish(app.getPackageName(), "1.0", APK, "optional", "1.0");
        // The published version equals the one passed as the last argument: the host is still
        // asked once, but no update screen opens.
        assertNull(checked(verifiedCloudScreen(), 1));
    }

    @Test
    public void policyNoneHidesAnOptionalUpdate() throws Exception {
        UpdateStandIn.publish(app.getPackageName(), "1.1", APK, "none", "1.0");
        // Policy "none" hides a newer version that would otherwise be offered.
        assertNull(checked(verifiedCloudScreen(), 1));
    }
}
