/*
 * Robolectric tests that drive the screenshot settings screen, ScreenshotService and
 * ScreenshotAccessibilityService through the steps a user takes. A switch click starts a
 * membership check off the main thread. When the check passes, the screen either asks for
 * screen-capture consent or, in accessibility mode, starts the service directly. The test then
 * builds the service from the intent the screen started and feeds it frames through
 * VirtualDisplayStandIn or AccessibilityScreenshotStandIn. The tests and the code under test share
 * the "screenshot_settings" preferences (button_enabled, accessibility_mode, keep_alive) and the
 * controllers held in the fields, which tearDown closes. The service fields can only be read after
 * startService or restartSticky has set them, and leaveApp needs a started screen.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.findText;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.idleFor;
import static com.cyvevel.sync.TestScreens.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyvevel.sync.stubs.AccessibilityScreenshotStandIn;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.MediaProjectionStandIn;
import com.cyvevel.sync.stubs.VirtualDisplayStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;

/**
 * The screenshot button, started from "截图设置" as a user does, signed in to the account
 * stand-in. The system's parts are the host's: the screen capture grant is MediaProjectionStandIn,
 * what the virtual display and the accessibility screenshot show are the test's frames
 * (VirtualDisplayStandIn, AccessibilityScreenshotStandIn). Saving, scanning and the messages are
 * the app's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VirtualDisplayStandIn.class, AccessibilityScreenshotStandIn.class, AccessibilityScreenshotStandIn.BitmapStandIn.class})
public class ScreenshotJobsTest {
    // Component name in package/class form. switchAccessibility writes it into the secure
    // accessibility setting, and the keep-alive test expects to read it back unchanged.
    private static final String ACCESSIBILITY = "com.cyvevel.sync/com.cyvevel.sync.ScreenshotAccessibilityService";

    // The screen and service controllers below are set by the helpers. screen goes back to null
    // after leaveApp, so tearDown only closes what is still open.
    private Application app;
    private SharedPreferences settings;
    private ActivityController<ScreenshotActivity> screen;
    private ScreenshotActivity activity;
    private ServiceController<ScreenshotService> serviceController;
    private ServiceController<ScreenshotAccessibilityService> accessibility;
    private ScreenshotService service;
    // JUnit makes a new instance for each test method, so every test has its own grant. consent()
    // hands out its result data, and revoke() ends it.
    private final MediaProjectionStandIn grant = new MediaProjectionStandIn();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's own preferences. The tests read button_enabled, accessibility_mode and
        // keep_alive from here to check what the app stored.
        settings = app.getSharedPreferences("screenshot_settings", Context.MODE_PRIVATE);
        accountStandIn();
        signIn(app, "alice", "secret1");
        // Marks this page's first-use guide as seen, using the key scheme ShellJobsTest uses for
        // its guides.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("SCREENSHOT", true).commit();
        TestStorage.primary().mkdirs();
        // Saved scan paths are kept statically across tests, so they are cleared here. Otherwise
        // the exact-list check in the capture test would also see earlier tests' files.
        ShadowMediaScannerConnection.reset();
        // Clears any accessibility frame an earlier test left, so a capture only sees a frame its
        // own test set.
        AccessibilityScreenshotStandIn.show(null);
    }

    @After
    public void tearDown() {
        // Tests destroy the service themselves before starting another one, so a service that is
        // already destroyed is skipped. service is always set together with serviceController.
        if (serviceController != null && !service.destroyed) serviceController.destroy();
        if (screen != null) screen.pause().stop().destroy();
        if (accessibility != null) accessibility.destroy();
    }

    // --- jobs

    @Test
    public void notAMemberCannotSwitchTheButtonOn() throws Exception {
        // Overlay and storage are allowed here, so the only thing that can refuse the start is
        // membership.
        allowOverlayAndStorage();
        open();
        assertEquals("截图设置", findText(activity, "截图设置").getText().toString());
        assertEquals("截图按钮\n已关闭 · 点击开启", activity.buttonSwitch.getText().toString());

        // The click first shows the checking status. The membership answer arrives from another
        // thread, so settle polls until awaitingPermission drops.
        activity.buttonSwitch.performClick();
        assertEquals("正在校验会员…", activity.status.getText().toString());
        settle(() -> !activity.awaitingPermission);
        assertEquals("请先开通 Sync文件会员", activity.status.getText().toString());
        assertEquals("截图按钮\n已关闭 · 点击开启", activity.buttonSwitch.getText().toString());
        // A refused check starts neither the consent dialog nor the service, and leaves the stored
        // switch off.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(settings.getBoolean("button_enabled", false));
    }

    @Test
    public void memberCapturesThroughTheScreenCaptureGrant() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        // Runs the whole start-up: switch, membership check, consent answered yes, then the
        // service connected.
        startProjection();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sync 截图按钮已开启", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(grant.started);
        // The virtual display draws into the capture's reader.
        assertSame(service.imageReader.getSurface(), service.virtualDisplay.getSurface());
        assertEquals("截图按钮已开启，退出 Sync 后显示", activity.status.getText().toString());
        assertEquals("截图按钮\n已开启 · 点击关闭", activity.buttonSwitch.getText().toString());
        assertTrue(settings.getBoolean("button_enabled", false));
        // Defaults of the opposite value are used on purpose, so these checks fail if the key is
        // missing.
        assertFalse(settings.getBoolean("accessibility_mode", true));

        // The button shows only once no screen of the app is started.
        idleFor(1000);
        // A full second later, with the settings screen still resumed, the button has still not
        // been added.
        assertNull(service.floatingButton);
        // Destroys the screen and idles past the 200 ms delay, after which the button appears.
        leaveApp();
        assertNotNull(service.floatingButton);
        assertEquals("截屏", service.floatingButton.getContentDescription().toString());

        // A tap hides the button; the next frame of the virtual display becomes the screenshot.
        service.floatingButton.performClick();
        assertNull(service.floatingButton);
        // The tap has hidden the button. Idling here lets the service get ready before the frame
        // is pushed into its reader.
        idleFor(300);
        showFrame(Color.rgb(200, 30, 40));
        // Waits for the hint, then requires exactly one PNG in the screenshots folder.
        File png = settleScreenshot();
        assertPicture(png, Color.rgb(200, 30, 40));
        // The media scanner was given that one file and nothing else.
        assertEquals(Arrays.asList(png.getAbsolutePath()), Arrays.asList(ShadowMediaScannerConnection.getSavedPaths().toArray()));
        assertEquals("已截图", service.hintView.getText().toString());
        assertNull(service.floatingButton);
        // After a second the hint is removed and the button comes back.
        idleFor(1000);
        assertNull(service.hintView);
        assertNotNull(service.floatingButton);

        // Back in the app, the button goes away.
        screen = Robolectric.buildActivity(ScreenshotActivity.class).setup();
        activity = screen.get();
        assertNull(service.floatingButton);
    }

    /** A member with overlay and storage allowed, the accessibility service switched on and connected. */
    private void memberWithTheAccessibilityServiceConnected() {
        // create() alone does not connect an accessibility service, so onServiceConnected is
        // called directly. It runs after the secure setting already names the component.
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        switchAccessibility(true);
        accessibility = Robolectric.buildService(ScreenshotAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
    }

    @Test
    public void memberCapturesThroughTheAccessibilityServiceAndAStickyRestartResumes() throws Exception {
        memberWithTheAccessibilityServiceConnected();
        open();
        activity.buttonSwitch.performClick();
        // In accessibility mode the membership check is followed by starting the service itself,
        // with no consent request in between.
        settle(() -> !activity.awaitingPermission);
        // No screen capture grant is asked for.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        startService(shadowOf(app).getNextStartedService());
        // Waits for the service to finish its own start-up; connected is set asynchronously.
        settle(() -> service.connected);
        assertTrue(service.accessibilityMode);
        assertEquals("截图按钮已开启，退出 Sync 后显示", activity.status.getText().toString());
        assertTrue(settings.getBoolean("accessibility_mode", false));
        // No projection is held, because captures go through the accessibility service.
        assertNull(service.mediaProjection);

        leaveApp();
        // Here the picture is set before the tap, whereas the projection path pushes a frame after
        // it.
        AccessibilityScreenshotStandIn.show(frame(Color.rgb(20, 160, 90)));
        service.floatingButton.performClick();
        File png = settleScreenshot();
        assertPicture(png, Color.rgb(20, 160, 90));
        assertEquals("已截图", service.hintView.getText().toString());

        // The system restarts the sticky service without an intent: it resumes as the settings say.
        serviceController.destroy();
        // Destroying the service does not clear the stored switch, so a restart still finds it on.
        assertTrue(settings.getBoolean("button_enabled", false));
        // restartSticky builds a fresh instance and passes a null intent. The service decides from
        // the stored settings and returns START_STICKY to stay running.
        assertEquals(Service.START_STICKY, restartSticky());
        settle(() -> service.connected);
        assertFalse(service.stopped);

        // With the accessibility service switched off, a restart stops and clears the button.
        serviceController.destroy();
        switchAccessibility(false);
        // With the component gone from the secure setting, the restart returns START_NOT_STICKY,
        // marks itself stopped, clears button_enabled and calls stopSelf.
        assertEquals(Service.START_NOT_STICKY, restartSticky());
        assertTrue(service.stopped);
        assertFalse(settings.getBoolean("button_enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopFromTheNotificationOrTheSwitchAndLongPressOpensTheSettings() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        startProjection();
        leaveApp();
        assertNotNull(service.floatingButton);

        // A long press stops the button and opens the settings screen.
        View button = service.floatingButton;
        // A down event with no up, held past the long-press timeout by the idle below, so the
        // long-press handler fires.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        idleFor(ViewConfiguration.getLongPressTimeout() + 10);
        // The settings screen is started from the application context, because the earlier screen
        // has been destroyed.
        Intent settingsScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), settingsScreen.getComponent().getClassName());
        assertTrue(service.stopped);
        assertNull(service.floatingButton);
        assertFalse(settings.getBoolean("button_enabled", true));
        // The up after a long press must not count as a tap, so no capture begins and busy stays
        // false.
        touch(button, MotionEvent.ACTION_UP, 0);
        assertFalse(service.busy);
        // stopSelf only records the stop in Robolectric. The instance is destroyed here so a new
        // one can be started.
        serviceController.destroy();

        // Switched on again; "停止截屏" in the notification removes the button.
        open();
        startProjection();
        leaveApp();
        assertNotNull(service.floatingButton);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The stop action is the first action on the foreground notification.
        Notification.Action stop = notification.actions[0];
        assertEquals("停止截屏", stop.title.toString());
        Intent stopIntent = shadowOf(stop.actionIntent).getSavedIntent();
        // A PendingIntent is not fired in Robolectric, so its saved intent is handed to
        // onStartCommand with a new start id.
        service.onStartCommand(stopIntent, 0, 2);
        assertNull(service.floatingButton);
        assertFalse(settings.getBoolean("button_enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        serviceController.destroy();

        // Switched on again; the settings screen's switch stops it the same way.
        open();
        startProjection();
        activity.buttonSwitch.performClick();
        Intent switchOff = shadowOf(app).getNextStartedService();
        // The settings switch sends the same stop action as the notification, so both stop the
        // service the same way.
        assertEquals(stopIntent.getAction(), switchOff.getAction());
        service.onStartCommand(switchOff, 0, 2);
        assertFalse(settings.getBoolean("button_enabled", true));
        assertEquals("截图按钮\n已关闭 · 点击开启", activity.buttonSwitch.getText().toString());
    }

    @Test
    public void keepAliveIsItsOwnSwitchAndShowsANotificationWhileTheServiceIsConnected() throws Exception {
        memberWithTheAccessibilityServiceConnected();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        open();
        assertEquals("无障碍保活\n已关闭 · 点击开启", activity.keepAliveSwitch.getText().toString());
        activity.keepAliveSwitch.performClick();
        assertEquals("无障碍保活\n已开启 · 点击关闭", activity.keepAliveSwitch.getText().toString());
        // The keep-alive notification is posted by the accessibility service under its own id and
        // must be ongoing, so it cannot be swiped away.
        Notification keepAlive = shadowOf(notifications).getNotification(ScreenshotAccessibilityService.KEEP_ALIVE_NOTIFICATION);
        assertTrue((keepAlive.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The screenshot button on and off again: keep-alive stays.
        activity.buttonSwitch.performClick();
        settle(() -> !activity.awaitingPermission);
        startService(shadowOf(app).getNextStartedService());
        settle(() -> service.connected);
        activity.buttonSwitch.performClick();
        // Delivers the stop intent from the switch. The screenshot button goes off while
        // keep_alive stays on.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(settings.getBoolean("button_enabled", true));
        assertTrue(settings.getBoolean("keep_alive", false));
        assertNotNull(shadowOf(notifications).getNotification(ScreenshotAccessibilityService.KEEP_ALIVE_NOTIFICATION));

        // Disconnected, the notification goes; it comes back when the service connects again.
        accessibility.destroy();
        assertNull(shadowOf(notifications).getNotification(ScreenshotAccessibilityService.KEEP_ALIVE_NOTIFICATION));
        accessibility = Robolectric.buildService(ScreenshotAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        assertNotNull(shadowOf(notifications).getNotification(ScreenshotAccessibilityService.KEEP_ALIVE_NOTIFICATION));

        // Switched off: the notification goes, the system's accessibility grant stays.
        activity.keepAliveSwitch.performClick();
        assertNull(shadowOf(notifications).getNotification(ScreenshotAccessibilityService.KEEP_ALIVE_NOTIFICATION));
        // Switching keep-alive off does not touch the secure setting that names the enabled
        // accessibility service.
        assertEquals(ACCESSIBILITY, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));

        findText(activity, "后台运行权限").performClick();
        Intent exemption = shadowOf(activity).getNextStartedActivity();
        // The battery-exemption request names this app through a package: data URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:com.cyvevel.sync", exemption.getDataString());
    }

    @Test
    public void missingOverlayPermissionOrStorageAccessStopsTheStart() throws Exception {
        AccountStandIn.setMember("alice", true);
        // Storage is refused and overlay drawing is not yet allowed. Overlay is checked first, so
        // the first attempt fails on it.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        open();
        activity.buttonSwitch.performClick();
        settle(() -> !activity.awaitingPermission);
        assertEquals("请允许 Sync 显示在其他应用上层后重试", activity.status.getText().toString());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // Once overlay drawing is allowed, the same click fails on storage instead and opens the
        // all-files access settings.
        ShadowSettings.setCanDrawOverlays(true);
        activity.buttonSwitch.performClick();
        settle(() -> !activity.awaitingPermission);
        assertEquals("请允许 Sync 访问文件后重试，截图保存到 Download/sync/截图", activity.status.getText().toString());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // Neither attempt started the service, and the switch label still reads off.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("截图按钮\n已关闭 · 点击开启", activity.buttonSwitch.getText().toString());
    }

    // --- rules and error paths

    @Test
    public void theServiceChecksMembershipAgain() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        activity.buttonSwitch.performClick();
        settle(() -> !activity.awaitingPermission);
        // Membership ends between the screen's check and the service's.
        AccountStandIn.setMember("alice", false);
        consent();
        // After consent the service checks membership again, finds it ended and stops, reporting
        // on the screen.
        settle(() -> service.stopped);
        assertEquals("请先开通 Sync文件会员", activity.status.getText().toString());
        assertFalse(settings.getBoolean("button_enabled", true));
        assertNull(service.mediaProjection);
        // The service's own stopSelf comes later than stopped. Idling 1.6 s lets it happen before
        // the check.
        idleFor(1600);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRefusedGrantLeavesTheButtonOff() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        activity.buttonSwitch.performClick();
        settle(() -> !activity.awaitingPermission);
        ShadowActivity.IntentForResult consent = consentRequest();
        // A cancelled consent result leaves a message, and no service intent is sent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("未获得截屏授权，截图按钮未开启", activity.status.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRevokedGrantStopsTheButtonWithItsMessage() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        startProjection();
        leaveApp();
        // Ending the grant triggers the service's stop path. idle runs the work this posts.
        grant.revoke();
        idle();
        assertTrue(service.stopped);
        assertNull(service.floatingButton);
        // The button is gone, but the hint stays long enough to show why.
        assertEquals("截屏授权已结束，请重新开启", service.hintView.getText().toString());
        assertFalse(settings.getBoolean("button_enabled", true));
        idleFor(1600);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedSaveSaysSoAndTheButtonComesBack() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        startProjection();
        leaveApp();
        // Where the folder should be, a file stands.
        File sync = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync");
        sync.mkdirs();
        // A regular file takes the screenshots folder's name, so the folder cannot be created and
        // saving fails.
        Files.write(new File(sync, "截图").toPath(), new byte[] {1});
        service.floatingButton.performClick();
        idleFor(300);
        showFrame(Color.BLUE);
        // The failure is reported through the hint. Nothing reaches the media scanner, and the
        // button returns after a second.
        settle(() -> service.hintView != null);
        assertEquals("截图保存失败，请检查存储", service.hintView.getText().toString());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        idleFor(1000);
        assertNotNull(service.floatingButton);
    }

    @Test
    public void aDragMovesTheButtonWithoutCapturing() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        open();
        startProjection();
        leaveApp();
        View button = service.floatingButton;
        int x = service.buttonParams.x;
        int y = service.buttonParams.y;
        // touch shifts x and y by the same offset, so this drag moves 60 px up and to the left.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_MOVE, -60);
        touch(button, MotionEvent.ACTION_UP, -60);
        // The button's window position changes by exactly the finger's movement on each axis.
        assertEquals(x - 60, service.buttonParams.x);
        assertEquals(y - 60, service.buttonParams.y);
        // A drag is not a tap: no capture starts, and the same button view stays in place.
        assertFalse(service.busy);
        assertSame(button, service.floatingButton);
        idleFor(1000);
        assertFalse(service.stopped);
    }

    @Test
    public void anAccessibilityServiceThatNeverConnectsAsksToSwitchItOffAndOn() throws Exception {
        AccountStandIn.setMember("alice", true);
        allowOverlayAndStorage();
        // The secure setting names the component, but no ScreenshotAccessibilityService is built
        // here, so the screenshot service never sees it connect.
        switchAccessibility(true);
        open();
        activity.buttonSwitch.performClick();
        settle(() -> !activity.awaitingPermission);
        startService(shadowOf(app).getNextStartedService());
        // Waits until the service has set its connection deadline, then idles long enough for it
        // to pass.
        settle(() -> service.connectDeadline > 0);
        idleFor(31000);
        assertTrue(service.stopped);
        // On timeout the screen reports the message and opens the system accessibility settings.
        assertEquals("Sync 截屏尚未连接，请在无障碍设置中关闭后重新开启", activity.status.getText().toString());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // --- helpers

    private void allowOverlayAndStorage() {
        ShadowSettings.setCanDrawOverlays(true);
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
    }

    /** The accessibility settings: Sync 截屏 switched on or off. */
    private void switchAccessibility(boolean on) {
        // on makes the component the only entry in the enabled list. off writes a list without it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on ? ACCESSIBILITY : "");
    }

    private void open() {
        // setup() takes the screen through create, start and resume, as when a user opens it.
        screen = Robolectric.buildActivity(ScreenshotActivity.class, new Intent(app, ScreenshotActivity.class)).setup();
        activity = screen.get();
    }

    /** The switch, the membership check, the consent dialog answered yes, the service up. */
    private void startProjection() throws Exception {
        activity.buttonSwitch.performClick();
        // Waits for the membership check to pass before looking for the consent request.
        settle(() -> !activity.awaitingPermission);
        consent();
        settle(() -> service.connected);
    }

    private void consent() throws Exception {
        ShadowActivity.IntentForResult consent = consentRequest();
        // Answers yes with the grant's data, so the screen sends the service intent that is
        // started next.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, grant.consent());
        startService(shadowOf(app).getNextStartedService());
    }

    /** The screen capture consent the screen asked for (request 83), past other started screens. */
    private ShadowActivity.IntentForResult consentRequest() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Skips other screens started for a result. If none has this request code, the loop
        // reaches null and fails with a NullPointerException.
        while (started.requestCode != 83) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    private void startService(Intent intent) {
        assertEquals(ScreenshotService.class.getName(), intent.getComponent().getClassName());
        // Builds the service from the screen's intent and delivers it as the first start.
        serviceController = Robolectric.buildService(ScreenshotService.class, intent).create().startCommand(0, 1);
        service = serviceController.get();
    }

    /** A new instance started again by the system with no intent; START_STICKY or START_NOT_STICKY. */
    private int restartSticky() {
        // Only create() is run, so onStartCommand below is the single start and receives no
        // intent.
        serviceController = Robolectric.buildService(ScreenshotService.class).create();
        service = serviceController.get();
        return service.onStartCommand(null, 1, 3);
    }

    /** The user leaves Sync: its screen stops, and 200 ms later the button shows. */
    private void leaveApp() {
        // The screen is destroyed, not just paused. The 250 ms idle goes past the 200 ms delay
        // before the button shows.
        screen.pause().stop().destroy();
        screen = null;
        idleFor(250);
    }

    /** What the virtual display shows next, drawn into the capture's surface. */
    private void showFrame(int color) {
        // Puts the picture into the service's image reader. idle lets the service pick up the new
        // image.
        VirtualDisplayStandIn.show(service.imageReader, frame(color));
        idle();
    }

    /** A screen-sized picture in one colour. */
    private Bitmap frame(int color) {
        // Sized from the service's display metrics so the frame matches the capture. The service
        // must already be set.
        Bitmap frame = Bitmap.createBitmap(service.displayMetrics.widthPixels, service.displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        return frame;
    }

    /** A PNG of the screen's size in the colour shown. */
    private void assertPicture(File png, int color) throws Exception {
        assertPng(png);
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(service.displayMetrics.widthPixels, saved.getWidth());
        assertEquals(service.displayMetrics.heightPixels, saved.getHeight());
        // Checks the bottom-right pixel, so a right-sized picture that does not fill that corner
        // with the colour fails.
        assertEquals(color, saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));
    }

    private File settleScreenshot() throws Exception {
        // The folder is Download/sync followed by the screenshots folder name under the public
        // downloads directory. settleScreenshot expects exactly one file in it.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync/截图");
        settle(() -> service.hintView != null);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name must be the fixed prefix, an eight-digit group, an underscore, a six-digit
        // group and .png.
        assertTrue(files[0].getName().matches("截图_\\d{8}_\\d{6}\\.png"));
        return files[0];
    }

    private static void assertPng(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A PNG always starts with byte 0x89 followed by the letters PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
    }

    private void touch(View view, int action, float offset) {
        // Both axes get the same value, 500 plus the offset, so a move of -60 goes to (440, 440).
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 500 + offset, 500 + offset, 0);
        event.setLocation(500 + offset, 500 + offset);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper and lets the account client's thread work until the condition holds. */
    private static void settle(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 20 ms looper time plus 20 ms real sleep, which is about 4 s of
        // looper clock and 8 s of wall time. The sleep gives the account client's thread time to
        // answer.
        for (int i = 0; i < 200; i++) {
            idleFor(20);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The final check fails with "not reached" if the condition never held.
        assertTrue("not reached", done.getAsBoolean());
    }
}
