/*
 * Tests open ReaderActivity the way the file list does. A test writes bytes into the Download
 * folder and calls MainActivity.openFile, then replays the intent that was started into a
 * Robolectric-built ReaderActivity. Two preference files, "first_use_guides" and
 * "reader_positions", carry state between runs, and tests write to them first to skip the guide or
 * to plant a remembered position. Helpers at the end build small PNG, GIF, PDF and WAV files and
 * synthesize touch gestures. They also poll the main looper until a text or view appears, because
 * content shows up only after later looper turns.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.findText;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.idleFor;
import static com.cyvevel.sync.TestScreens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevel.sync.core.ZoomImageView;
import com.cyvevel.sync.stubs.PdfRendererStandIn;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowDialog;

/** The file viewer, opened the way the file list opens a file the test made. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-xhdpi")
public class ReaderActivityTest {

    /**
     * Runs before every test, ahead of any write() into external storage.
     */
    @Before
    public void setUp() {
        TestStorage.primary();
    }

    @Test
    public void imageZoomsWithButtonsPinchAndDoubleTapAfterTheFirstUseGuide() throws Exception {
        // A 300 by 200 solid red bitmap is encoded as PNG. PNG is lossless, so the quality
        // argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // guideSeen is false here, so the first-use guide dialog is shown and must be dismissed
        // before anything loads.
        ReaderActivity reader = openFromFileList(write("photo.png", png.toByteArray()), false).get();

        // The first time, the reader's guide stands in front; "我知道了" starts the load.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(guide.getWindow().getDecorView()).contains("查看文件"));
        click(find(guide.getWindow().getDecorView(), "我知道了"));
        // The image view appears only after the guide is dismissed, so this polls instead of
        // expecting it at once.
        ZoomImageView image = waitForView(reader, ZoomImageView.class);
        assertEquals("photo.png", image.getContentDescription());
        assertTrue(visibleTexts(reader).contains("photo.png"));
        // Lets pending layout settle before the starting scale is checked; at fit the scale is
        // 1.0.
        idleFor(50);
        assertEquals(1.0f, image.scale, 0.001f);

        // The buttons step the scale by a fixed 0.1: 1.0 to 1.1, then two zoom-outs reach 0.9. A
        // 1.1 factor would give about 0.909 and fail the 0.001 tolerance.
        click(findDescribed(reader, "放大"));
        assertEquals(1.1f, image.scale, 0.001f);
        click(findDescribed(reader, "缩小"));
        click(findDescribed(reader, "缩小"));
        assertEquals(0.9f, image.scale, 0.001f);
        click(findDescribed(reader, "重置图片"));
        assertEquals(1.0f, image.scale, 0.001f);

        // Double tap zooms to 2x at the tap, the next double tap fits again.
        doubleTap(image);
        // The first double tap goes to 2.0, and the second returns to the fitted 1.0.
        assertEquals(2.0f, image.scale, 0.001f);
        doubleTap(image);
        assertEquals(1.0f, image.scale, 0.001f);

        // Two fingers moving apart zoom in.
        long down = SystemClock.uptimeMillis();
        // The first finger goes down at (200, 227). At xhdpi, the 227dp screen is 454 pixels high,
        // so y 227 is its vertical middle.
        image.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 227, 0));
        // The second pointer goes down with its index (1) shifted into the action's pointer-index
        // bits. A span of 60 puts the fingers at x 170 and 230.
        image.onTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60));
        // The span widens from 60 through 110 and 160 to 220, which the scale detector reads as
        // spreading fingers.
        image.onTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 110));
        image.onTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 160));
        image.onTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 220));
        image.onTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 200, 227, 0));
        // Only "above 1" is asserted, because the exact pinch scale depends on the gesture
        // detector's thresholds.
        assertTrue("pinch zoomed to " + image.scale, image.scale > 1.0f);

        // A tap on the image hides the bars, the next shows them again.
        View back = findDescribed(reader, "返回");
        assertTrue(back.isShown());
        // A tap goes through performClick and toggles the top and bottom bars.
        click(image);
        assertFalse(back.isShown());
        click(image);
        assertTrue(back.isShown());
        // A finger held still is a long press, not a tap: the bars stay.
        long held = SystemClock.uptimeMillis();
        // The down and up are 1000 ms apart, well past the platform long-press timeout, so this is
        // not delivered as a tap.
        image.onTouchEvent(MotionEvent.obtain(held, held, MotionEvent.ACTION_DOWN, 50, 50, 0));
        image.onTouchEvent(MotionEvent.obtain(held, held + 1000, MotionEvent.ACTION_UP, 50, 50, 0));
        idle();
        assertTrue(back.isShown());
        // Left alone, the bars hide after three seconds.
        idleFor(3100);
        // At 3100 ms the three-second auto-hide has fired, so the bars are gone without any touch.
        assertFalse(back.isShown());
    }

    @Test
    public void animatedImageRuns() throws Exception {
        // A hand-written GIF. The test needs only that ReaderActivity decodes it into a running
        // animation.
        byte[] gif = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            0x21, (byte) 0xFF, 0x0B, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0,
            0x3B};
        ReaderActivity reader = openFromFileList(write("dots.gif", gif), true).get();
        waitForView(reader, ZoomImageView.class);
        // reader.animation is set only for animated images. isRunning shows that the animation was
        // started, not just decoded.
        Animatable animation = reader.animation;
        assertNotNull(animation);
        assertTrue(animation.isRunning());
    }

    @Test
    public void plainTextPagesAndOffersTheRememberedPosition() throws Exception {
        // pages(3) gives exactly three times PAGE_CHARS characters, so the reader splits it into
        // three pages.
        File file = write("novel.txt", pages(3).getBytes(StandardCharsets.UTF_8));
        ActivityController<ReaderActivity> first = openFromFileList(file, true);
        ReaderActivity reader = first.get();
        waitForText(reader, "第 1 页");
        assertTrue(reader.contentView.getText().toString().startsWith("page1 "));
        // On the first page there is nothing before, so the previous-page button is disabled.
        assertFalse(findDescribed(reader, "上一页").isEnabled());

        click(findDescribed(reader, "下一页"));
        waitForText(reader, "第 2 页");
        assertTrue(reader.contentView.getText().toString().startsWith("page2 "));
        // The offset is read back instead of assuming 120, because scrollTo is clamped by the
        // content height.
        reader.scrollView.scrollTo(0, 120);
        int offset = reader.scrollView.getScrollY();
        assertTrue(offset > 0);
        // The first instance is destroyed, not recreated with saved state. The position must come
        // back from stored preferences alone.
        first.pause().stop().destroy();

        // Reopened: the remembered page is offered.
        ReaderActivity again = openFromFileList(file, true).get();
        waitForText(again, "上次读到第 2 页");
        click(find(again, "从记忆位置开始"));
        waitForText(again, "第 2 页");
        idleFor(50);
        // The restored scroll must match the saved offset exactly, not just the page.
        assertEquals(offset, again.scrollView.getScrollY());
        click(findDescribed(again, "下一页"));
        waitForText(again, "第 3 页");
        // On the last page the next-page button is disabled and the previous-page button is
        // enabled.
        assertFalse(findDescribed(again, "下一页").isEnabled());
        assertTrue(findDescribed(again, "上一页").isEnabled());
    }

    @Test
    public void startingFromTheBeginningOpensTheFirstPage() throws Exception {
        File file = write("notes.txt", pages(2).getBytes(StandardCharsets.UTF_8));
        // The key is "position:" plus the content URI, and the value is "page:offset" with a
        // zero-based page. So "1:40" is offered as page 2.
        prefs("reader_positions").edit()
                .putString("position:" + shareUri(file), "1:40").commit();
        ReaderActivity reader = openFromFileList(file, true).get();
        waitForText(reader, "上次读到第 2 页");
        click(find(reader, "从头开始"));
        waitForText(reader, "第 1 页");
        assertEquals(0, reader.scrollView.getScrollY());
    }

    @Test
    public void aMalformedStoredPositionOpensTheFirstPageWithoutAsking() throws Exception {
        File file = write("log.txt", pages(2).getBytes(StandardCharsets.UTF_8));
        // A negative offset makes the stored value invalid. The reader must ignore it and open
        // page 1 without showing the prompt.
        prefs("reader_positions").edit()
                .putString("position:" + shareUri(file), "1:-5").commit();
        ReaderActivity reader = openFromFileList(file, true).get();
        waitForText(reader, "第 1 页");
        assertFalse(visibleTexts(reader).contains("上次读到第 2 页"));
    }

    @Test
    public void recreatedReaderReturnsToItsPageWithoutAsking() throws Exception {
        File file = write("story.txt", pages(3).getBytes(StandardCharsets.UTF_8));
        ActivityController<ReaderActivity> controller = openFromFileList(file, true);
        ReaderActivity reader = controller.get();
        waitForText(reader, "第 1 页");
        click(findDescribed(reader, "下一页"));
        waitForText(reader, "第 2 页");
        Bundle state = new Bundle();
        // State is saved before destruction, and that bundle is handed to setup(state) below to
        // recreate the reader.
        controller.saveInstanceState(state).pause().stop().destroy();

        // The same intent is reused, so only the saved bundle differs from a fresh open.
        ReaderActivity recreated = Robolectric.buildActivity(ReaderActivity.class, reader.getIntent())
                .setup(state).get();
        waitForText(recreated, "第 2 页");
        // A recreated reader restores its page from the bundle and does not ask about the
        // remembered position.
        assertFalse(visibleTexts(recreated).contains("上次读到第 2 页"));
    }

    @Test
    public void otherTextShowsWholeWithoutPages() throws Exception {
        // A .csv file is not split into pages: its whole text is shown and no page label is
        // created.
        ReaderActivity reader = openFromFileList(write("table.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8)), true).get();
        waitForText(reader, "a,b\n1,2\n");
        assertNull(reader.pageLabel);
    }

    // Robolectric has no PDF engine; the stand-in reads the pages and renders them blank.
    @Test
    @Config(shadows = {PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class})
    public void pdfShowsOnePageAtATime() throws Exception {
        ReaderActivity reader = openFromFileList(write("manual.pdf", pdf(3)), true).get();
        waitForText(reader, "1 / 3");
        // The current bitmap must be exactly the one the page ImageView displays, not a copy.
        assertNotNull(reader.currentBitmap);
        assertEquals(reader.currentBitmap, ((android.graphics.drawable.BitmapDrawable) reader.pageView.getDrawable()).getBitmap());
        click(findDescribed(reader, "下一页"));
        waitForText(reader, "2 / 3");
        // pageIndex is zero-based, while the label shows one-based "2 / 3".
        assertEquals(1, reader.pageIndex);
        click(findDescribed(reader, "上一页"));
        waitForText(reader, "1 / 3");
    }

    @Test
    public void audioPlaysInThePlayer() throws Exception {
        File file = write("voice.wav", wav());
        ReaderActivity reader = openFromFileList(file, true).get();
        StyledPlayerView view = waitForView(reader, StyledPlayerView.class);
        assertEquals(reader.player, view.getPlayer());
        // The player gets the FileProvider content URI, the same one the file list's intent
        // carried, not a file path.
        assertEquals(shareUri(file), reader.player.getCurrentMediaItem().localConfiguration.uri);
        // playWhenReady is true, so playback starts without the user pressing play.
        assertTrue(reader.player.getPlayWhenReady());
        assertTrue(visibleTexts(reader).contains("voice.wav"));
    }

    @Test
    public void videoPlaysInThePlayer() throws Exception {
        // The bytes are not real video. The test checks only that the player gets the file's URI
        // and shows its controls.
        File file = write("clip.mp4", new byte[64]);
        ReaderActivity reader = openFromFileList(file, true).get();
        StyledPlayerView view = waitForView(reader, StyledPlayerView.class);
        assertEquals(shareUri(file), reader.player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(view.getUseController());
    }

    @Test
    public void officeFileIsHandedToAnotherApp() throws Exception {
        // These bytes begin with the zip local-file signature, the container format that .docx
        // uses.
        File file = write("report.docx", new byte[] {'P', 'K', 3, 4});
        ReaderActivity reader = openFromFileList(file, true).get();
        waitForText(reader, "使用其他应用打开");
        assertTrue(visibleTexts(reader).contains("report.docx"));
        click(find(reader, "使用其他应用打开"));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real VIEW intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shareUri(file), view.getData());
        // Without the read-grant flag, the chosen app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void unreadableFileShowsTheReadError() throws Exception {
        File file = write("gone.txt", "x".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is captured while the file still exists, so the file list's own checks pass
        // before the file is deleted.
        main.openFile(file);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The file is gone before the reader gets to it.
        assertTrue(file.delete());
        markGuideSeen();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        waitForText(reader, "无法读取此文件");
    }

    @Test
    public void backLongPressReturnsToTheCloudDriveWhenAskedTo() throws Exception {
        File file = write("cloud.docx", new byte[] {'P', 'K'});
        // The intent is built by hand, as an outside caller would send it. return_to_caller asks
        // the reader to go back to that caller.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .setDataAndType(shareUri(file), "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                .putExtra("display_name", file.getName()).putExtra("return_to_caller", true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        markGuideSeen();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // With return_to_caller, returnHome only finishes the reader and starts no activity.
        reader.returnHome();
        assertTrue(reader.isFinishing());
        assertNull(shadowOf(reader).getNextStartedActivity());

        ReaderActivity fromList = openFromFileList(write("list.docx", new byte[] {'P', 'K'}), true).get();
        // Opened from the list, returnHome instead starts MainActivity with the return_home flag
        // set.
        fromList.returnHome();
        Intent home = shadowOf(fromList).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("return_home", false));
    }

    // --- the way the program opens a file, and reading the screen ---

    private static ActivityController<ReaderActivity> openFromFileList(File file, boolean guideSeen) {
        // Each call builds a fresh MainActivity, so the started-activity queue holds only this
        // open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openFile(file);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // The guide flag must be written before setup(), which runs the reader's creation and
        // reads the flag.
        if (guideSeen) markGuideSeen();
        // The controller is returned, not the activity, so callers can later drive pause, stop,
        // destroy or saveInstanceState.
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    private static void markGuideSeen() {
        // Marks the reader's first-use guide as seen, the same flag the guide dialog would
        // otherwise wait for.
        prefs("first_use_guides").edit().putBoolean("READER", true).commit();
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The authority must match a FileProvider the app declares, or getUriForFile throws. Tests
     * compare against this URI.
     */
    private static Uri shareUri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "com.cyvevel.sync.files", file);
    }

    private static File write(String name, byte[] bytes) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs is harmless when the folder already exists, so repeated writes across tests share
        // it.
        dir.mkdirs();
        File file = new File(dir, name);
        // try-with-resources closes the stream, so all bytes are on disk before the reader opens
        // the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    // Pages of 3000 characters, each starting with "pageN ".
    private static String pages(int count) {
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= count; page++) {
            // Example: page 2 starts "page2 " and repeats "第2页的文字。\n" until it reaches at least
            // PAGE_CHARS. It is then cut to exactly PAGE_CHARS, so page boundaries fall on
            // multiples of it.
            StringBuilder one = new StringBuilder("page" + page + " ");
            while (one.length() < ReaderActivity.PAGE_CHARS) one.append("第").append(page).append("页的文字。\n");
            text.append(one, 0, ReaderActivity.PAGE_CHARS);
        }
        return text.toString();
    }

    // A PDF of blank A6 pages, with a cross-reference table.
    private static byte[] pdf(int pageCount) {
        StringBuilder kids = new StringBuilder();
        // Objects 1 and 2 are the catalog and the page tree, so page i is object 3 + i. For three
        // pages this gives "3 0 R 4 0 R 5 0 R".
        for (int i = 0; i < pageCount; i++) kids.append(3 + i).append(" 0 R ");
        String[] objects = new String[2 + pageCount];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>";
        for (int i = 0; i < pageCount; i++) objects[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 298 420] >>";
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        // Each offset is taken just before its object is written. All text is single-byte in
        // ISO_8859_1, so character counts equal byte offsets.
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        // The table starts at object 0 with objects.length + 1 entries. Entry 0 is the free-list
        // head, then one 20-byte "n" entry per object.
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        // Size counts object 0 too. startxref points readers at the table offset saved above.
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // A quarter second of 8 kHz 16-bit mono silence.
    private static byte[] wav() {
        // 4000 bytes is 8000 samples per second, times 2 bytes per sample, times 0.25 seconds.
        int data = 4000;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size excludes the 8-byte "RIFF" and size header: 44 + 4000 - 8 = 36 + 4000.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // A 16-byte fmt chunk: PCM format 1, 1 channel, 8000 Hz, byte rate 16000 (8000 × 2), block
        // align 2, 16 bits per sample.
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        // ByteBuffer.allocate zero-fills, so the 4000 data bytes after the header are silence.
        return wav.array();
    }

    private static void doubleTap(ZoomImageView view) {
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 200, 200, 0));
        // The second tap comes 120 ms after the first, within the double-tap window, and only a
        // pixel or two away, inside the touch slop.
        view.onTouchEvent(MotionEvent.obtain(down + 120, down + 120, MotionEvent.ACTION_DOWN, 202, 201, 0));
        view.onTouchEvent(MotionEvent.obtain(down + 120, down + 160, MotionEvent.ACTION_UP, 202, 201, 0));
    }

    // Two fingers on a horizontal line through (200, 227), half of span apart from the middle.
    private static MotionEvent twoFingers(long downTime, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 227;
        }
        // Both pointers get the same event time of downTime + 20. The remaining arguments are meta
        // state, buttons, precision 1, device, edge flags, source and flags, all zero.
        return MotionEvent.obtain(downTime, downTime + 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener handled it, so this also asserts
        // the view is wired. idle then runs work the click posted.
        assertTrue(view.performClick());
        idle();
    }

    private static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
        // A 15-second wall-clock limit. Each turn runs the main looper, then checks, then sleeps
        // briefly so work on other threads can post results.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("never showed " + what);
            Thread.sleep(10);
        }
    }

    private static void waitForText(ReaderActivity reader, String text) throws InterruptedException {
        waitUntil(() -> findText(reader, text) != null, text);
    }

    private static <T extends View> T waitForView(ReaderActivity reader, Class<T> type) throws InterruptedException {
        // A one-slot array lets the lambda hand back the view it found, since captured locals must
        // be effectively final.
        Object[] found = new Object[1];
        waitUntil(() -> (found[0] = findType(reader.getWindow().getDecorView(), type)) != null, type.getSimpleName());
        return type.cast(found[0]);
    }

    private static View find(ReaderActivity reader, String text) {
        return find(reader.getWindow().getDecorView(), text);
    }

    private static View find(View root, String text) {
        View found = findText(root, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View findDescribed(ReaderActivity reader, String description) {
        View found = TestScreens.findDescribed(reader, description);
        assertNotNull("no view described as " + description, found);
        return found;
    }

    private static View findType(View view, Class<?> type) {
        // Depth-first, in child order. The root itself can match, and the first match wins.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
