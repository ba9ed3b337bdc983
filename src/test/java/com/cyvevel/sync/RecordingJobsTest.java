/*
 * Drives the recorder activity and the recording service under Robolectric, acting as both user
 * and system. Each test opens the activity, clicks views found by content description or text,
 * then takes the service intent the app queued and runs it through a ServiceController. The
 * shadowed MediaRecorder records nothing, so the test writes bytes into the path the service
 * handed it, and the app's real code moves that staged file into the Download/sync recordings
 * folder. Status travels through the static RecordingService.state, which setUp resets and
 * waitUntilIdle polls until a save has settled.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.allTexts;
import static com.cyvevel.sync.TestScreens.fileListConsented;
import static com.cyvevel.sync.TestScreens.findDescribed;
import static com.cyvevel.sync.TestScreens.findText;
import static com.cyvevel.sync.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cyvevel.sync.core.RecordingState;
import com.cyvevel.sync.core.RecordingStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The recorder menu and page (RecordingActivity) and the recording service. The
 * microphone is MediaRecorder's shadow; the test writes what the device would have recorded into
 * the file the recorder was given, and the app's own file handling runs for real.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {
    /**
     * Fetched again in setUp and shared by every helper and shadow call.
     */
    private Application app;
    /**
     * Set by open; tests use it for recreate and pause/resume, and tearDown takes it through
     * pause, stop and destroy.
     */
    private ActivityController<RecordingActivity> screen;
    /**
     * Set by startService. A test that destroys the service itself either sets this to null or
     * replaces it through a later startService, so tearDown never destroys the same service twice.
     */
    private ServiceController<RecordingService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestStorage.primary();
        // The status is static, so it outlives a test; resetting it to IDLE with empty strings
        // stops the screen and waitUntilIdle from reading an earlier test's saved path or message.
        RecordingService.state = new RecordingStatus(RecordingState.IDLE, 0L, "", "");
    }

    @After
    public void tearDown() {
        // The null checks cover tests that never started a service, or that opened no screen.
        if (service != null) service.destroy();
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void menuAndRecorderPageAreKeptAcrossRecreation() {
        RecordingActivity activity = open(new Intent(app, RecordingActivity.class));
        assertTrue(allTexts(activity).containsAll(Arrays.asList("录音功能", "录音保存到 Download/sync/录音")));
        assertNotNull(described(activity, "查看已录制音频"));

        click(described(activity, "录音"));
        assertEquals("00:00", findText(activity, "00:00").getText().toString());
        assertNotNull(described(activity, "开始录音"));

        // The page the user switched to comes back after recreation, not the launch extra's.
        screen.recreate();
        activity = screen.get();
        assertNotNull(described(activity, "开始录音"));
        click(described(activity, "返回录音菜单"));
        assertNotNull(described(activity, "返回主页"));
        // The screen was on the menu when recreated, so the start button must be absent.
        screen.recreate();
        activity = screen.get();
        assertNull(findText(activity, "开始录音"));

        // Going home starts MainActivity with return_home set and finishes this activity.
        click(described(activity, "返回主页"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("return_home", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startGoesThroughGuideMicrophoneAndStorageThenRecordsWithATimer() {
        RecordingActivity activity = openRecorder();
        click(described(activity, "开始录音"));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(allTexts(guide.getWindow().getDecorView()).contains("录音"));
        click(findText(guide.getWindow().getDecorView(), "我知道了"));

        // The microphone is asked for; a denial says so and nothing starts.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Robolectric records the permission request as a started activity. Reading it here also
        // removes it from the queue, so the next read returns the settings intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // The test delivers the result itself, as the system would after the dialog.
        activity.onRequestPermissionsResult(2402, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未允许麦克风，录音尚未开始。可在系统设置中授权。", activity.statusView.getText().toString());
        assertNull(shadowOf(app).getNextStartedService());

        // Allowed: storage access is the next step, asked for in the system settings.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(2402, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // Back from the settings with access given, the start goes on by itself.
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        // Pause and resume stand in for the user coming back from the settings; the pending start
        // picks up again on resume.
        screen.pause().resume();
        assertEquals("正在准备麦克风…", activity.statusView.getText().toString());
        // Until the service reports that it is recording, the button shows a preparing label and
        // is disabled.
        assertFalse(findText(activity, "正在准备…").isEnabled());
        RecordingService recorder = startService();
        ShadowMediaRecorder mic = shadowOf(recorder.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, mic.getOutputFormat());
        // The service's state reaches the activity through the main looper, so the button and
        // status change only after this idle.
        idle();
        assertEquals("停止并保存", activity.actionButton.getText().toString());
        assertEquals("正在录音 · 息屏继续", activity.statusView.getText().toString());

        // Advancing the main looper by 65 seconds turns the timer into 01:05, minutes and seconds
        // counted from the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", activity.timerView.getText().toString());
        Notification notification = shadowOf(recorder).getLastForegroundNotification();
        assertEquals("停止并保存", notification.actions[0].title.toString());
    }

    @Test
    public void stopSavesANewM4aFromTheScreenAndFromTheNotification() throws Exception {
        allowRecording();
        RecordingActivity activity = openRecorder();

        click(described(activity, "开始录音"));
        RecordingService recorder = startService();
        idle();
        // The bytes stand in for audio and must be written before the stop, because the save moves
        // this staged file.
        deviceRecords(recorder, "first take");
        click(findText(activity, "停止并保存"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.cyvevel.sync.recording.STOP", stop.getAction());
        // startId 2 follows the startId 1 that startService used for this service.
        service.withIntent(stop).startCommand(0, 2);
        waitUntilIdle();
        File first = new File(RecordingService.state.savedPath);
        assertEquals(recordings(), first.getParentFile());
        // The name must be the recording prefix, eight digits, an underscore, six digits and the
        // .m4a extension.
        assertTrue(first.getName().matches("录音_\\d{8}_\\d{6}\\.m4a"));
        assertEquals("first take", read(first));
        assertEquals("已保存：" + first.getName() + "\n进入音频文件页可播放，长按文件可导出。", activity.infoView.getText().toString());
        assertEquals("开始录音", activity.actionButton.getText().toString());
        // The service stopped itself once the save was done.
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        service.destroy();

        // The second take is stopped with the notification's action, the way the system runs it.
        click(described(activity, "开始录音"));
        recorder = startService();
        idle();
        deviceRecords(recorder, "second take");
        Notification notification = shadowOf(recorder).getLastForegroundNotification();
        // getSavedIntent reads the intent held in the notification action's PendingIntent, so the
        // test runs exactly what a tap would send.
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(action).startCommand(0, 2);
        waitUntilIdle();
        File second = new File(RecordingService.state.savedPath);
        assertFalse(second.equals(first));
        assertEquals("second take", read(second));
        assertEquals("first take", read(first));
        // Two entries show that the second take did not overwrite the first and nothing else was
        // left in the folder.
        assertEquals(2, recordings().list().length);
    }

    @Test
    public void aRecorderErrorStopsTheServiceWithItsMessage() {
        allowRecording();
        RecordingActivity activity = openRecorder();
        click(described(activity, "开始录音"));
        RecordingService recorder = startService();
        idle();
        MediaRecorder mic = recorder.recorder;
        // The path is read before the error so the test can check afterwards that the staged file
        // was deleted.
        File staged = new File(shadowOf(mic).getOutputPath());

        // Calls the listener the service registered, the way MediaRecorder reports a failure.
        shadowOf(mic).getErrorListener().onError(mic, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        idle();
        assertEquals("录音被系统中断，请检查麦克风和存储空间后重试", activity.statusView.getText().toString());
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        service.destroy();
        // Nulled after destroying it by hand so tearDown leaves it alone.
        service = null;
        // With the service gone, the screen must keep the error message and offer a fresh start.
        idle();
        assertEquals("开始录音", activity.actionButton.getText().toString());
        assertEquals("录音被系统中断，请检查麦克风和存储空间后重试", activity.statusView.getText().toString());
        assertFalse(staged.exists());
        assertEquals(0, recordings().list().length);
    }

    @Test
    public void aStopWithNothingRecordedSavesNothingAndSaysSo() {
        allowRecording();
        RecordingActivity activity = openRecorder();
        click(described(activity, "开始录音"));
        startService();
        idle();
        click(findText(activity, "停止并保存"));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitUntilIdle();
        assertEquals("没有可保存的录音", activity.statusView.getText().toString());
        // The saved path stays the empty string that setUp put there.
        assertEquals("", RecordingService.state.savedPath);
        assertEquals(0, recordings().list().length);
    }

    @Test
    public void aNameTakenMeanwhileKeepsTheStagedRecordingAndSaysWhere() throws Exception {
        allowRecording();
        RecordingActivity activity = openRecorder();
        click(described(activity, "开始录音"));
        RecordingService recorder = startService();
        idle();
        File staged = deviceRecords(recorder, "take");
        // Another app writes a file of the very name the recording was to get.
        Files.write(recorder.output.destination.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        click(findText(activity, "停止并保存"));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitUntilIdle();
        // The move does not overwrite the existing file, so the staged recording stays and its
        // path is given in the message.
        assertEquals("保存失败：录音文件名已存在，原始录音保留在 " + staged.getPath(), activity.statusView.getText().toString());
        assertEquals("take", read(staged));
        assertEquals("other", read(recorder.output.destination));
    }

    @Test
    public void viewRecordingsOpensTheFileListThereAndBackReturnsToTheRecorder() {
        allowRecording();
        // The file list's first-use flags are set beforehand, as allowRecording does for
        // recording.
        fileListConsented(app);
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("DIRECTORY", true).commit();
        RecordingActivity activity = openRecorder();
        click(described(activity, "查看已录制音频"));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        // The list opens on the absolute path of the recordings folder.
        assertEquals(recordings().getAbsolutePath(), list.getStringExtra("open_directory"));
        assertTrue(activity.isFinishing());

        // MainActivity is built from the very intent the recorder sent, as the system would start
        // it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        idle();
        main.onBackPressed();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), back.getComponent().getClassName());
        // Back from a list opened this way reopens the recorder page through the open_recorder
        // extra.
        assertTrue(back.getBooleanExtra("open_recorder", false));
    }

    // --- the program's way in, and what the device does ---

    private RecordingActivity open(Intent intent) {
        // setup runs create, start and resume; the controller is kept for recreate and tearDown.
        screen = Robolectric.buildActivity(RecordingActivity.class, intent).setup();
        return screen.get();
    }

    /** The recorder page, as the notification and the file list's back open it. */
    private RecordingActivity openRecorder() {
        return open(new Intent(app, RecordingActivity.class).putExtra("open_recorder", true));
    }

    private void allowRecording() {
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("RECORDING", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
    }

    /** The system runs the service the screen asked for. */
    private RecordingService startService() {
        // Taking the next queued service intent also consumes it; checking its component and START
        // action makes a wrong intent fail here rather than later.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.cyvevel.sync.recording.START", start.getAction());
        // onCreate then onStartCommand with startId 1, the order the system uses.
        service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        return service.get();
    }

    /** What the microphone would have written into the recorder's file. */
    private static File deviceRecords(RecordingService recorder, String content) {
        // The shadow keeps the output path the service gave MediaRecorder, which is the staged
        // file the save later moves.
        File staged = new File(shadowOf(recorder.recorder).getOutputPath());
        try (FileOutputStream out = new FileOutputStream(staged)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The checked exception is wrapped so callers need no throws clause.
            throw new AssertionError(e);
        }
        return staged;
    }

    private static File recordings() {
        // The public Downloads directory with sync/录音 under it, where finished recordings are
        // expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sync/录音");
    }

    private static String read(File file) throws IOException {
        // Decoding with UTF-8, the charset deviceRecords wrote with, makes the text compare equal.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The file is moved off the main thread; its result comes back through the main looper. */
    private static void waitUntilIdle() {
        // Saving runs on another thread that idling the looper does not run, so the loop waits on
        // wall-clock time for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        // The loop ends on IDLE or on either of two messages, the save-failure prefix or the
        // nothing-to-save text, because those outcomes may be reported without the state being
        // IDLE.
        while (RecordingService.state.state != RecordingState.IDLE && !RecordingService.state.message.startsWith("保存失败")
                && !RecordingService.state.message.equals("没有可保存的录音")) {
            assertTrue("the recording was not saved in time", System.currentTimeMillis() < end);
            idle();
            // Idling runs what has already been posted; yielding gives the saving thread time to
            // post its result.
            Thread.yield();
        }
        // One last idle delivers the final posts to the activity before the test asserts.
        idle();
    }

    private static void click(View view) {
        assertNotNull(view);
        // performClick would run the listener even on a disabled view, so this check keeps tests
        // from clicking what a user could not.
        assertTrue(view.isEnabled());
        view.performClick();
        // Runs what the click posted before the next assertion.
        idle();
    }

    private static TextView described(RecordingActivity activity, String description) {
        // findDescribed returns a View; the cast fails at once if the described view is not a
        // TextView.
        return (TextView) findDescribed(activity, description);
    }
}
