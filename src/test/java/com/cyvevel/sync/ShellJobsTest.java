/*
 * Robolectric tests of the app shell: first-use guide dialogs, going home with a long press on
 * back, leaving a screen with an edge swipe, and the settings and membership screens. Screens are
 * not started by the system. open() reads the intent a click started and builds that activity,
 * pushing its controller onto screens, and back() pops it and resumes the one below. setUp gives
 * file-list consent, grants all-files access and marks every guide seen, so a test opts one guide
 * back in with unseen before calling launch. waitFor and the find helpers report the shown texts
 * when a step fails.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.allFilesAccess;
import static com.cyvevel.sync.TestScreens.allGuidesSeen;
import static com.cyvevel.sync.TestScreens.click;
import static com.cyvevel.sync.TestScreens.fileListConsented;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.idleFor;
import static com.cyvevel.sync.TestScreens.shownTexts;
import static com.cyvevel.sync.TestScreens.signIn;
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.stubs.AccountStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first-use guides, going home and leaving a screen, and the settings and
 * membership screens, reached from home as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private Application app;
    private File root;
    private ActivityController<MainActivity> home;
    /**
     * Controllers in the order opened; home is the first. back() treats the last one as the top
     * screen, and tearDown closes all that remain.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = TestStorage.primary();
        root.mkdirs();
        fileListConsented(app);
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        // Marking every guide seen keeps dialogs out of the way of the other tests.
        allGuidesSeen(app);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    // --- jobs

    @Test
    public void firstUseGuideShowsOnceThenRunsTheDeferredAction() {
        unseen(SyncPage.FAVORITES);
        MainActivity main = launch();
        // The click shows the guide with the page's description and holds the page back, so its
        // content is not shown yet.
        click(main, "收藏文件夹");
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertTrue(shownTexts(guide.getWindow().getDecorView()).contains(SyncPage.FAVORITES.description));
        assertFalse(shownTexts(main).contains("快捷跳转"));

        // Confirming closes the dialog and runs the deferred action, which opens the page.
        click(guide.getWindow().getDecorView(), "我知道了");
        assertFalse(guide.isShowing());
        assertTrue(shownTexts(main), shownTexts(main).contains("快捷跳转"));

        click(main, "返回");
        click(main, "收藏文件夹");
        // The second visit creates no new dialog: the latest one is still the first instance, and
        // the page opens directly.
        assertSame(guide, ShadowDialog.getLatestDialog());
        assertTrue(shownTexts(main).contains("快捷跳转"));
    }

    @Test
    public void longPressOnBackReturnsHomeFromASubScreen() throws Exception {
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        SyncMembershipActivity membership = open(settings, "会员权益", SyncMembershipActivity.class);

        // performLongClick returns true only when the back button handles the long press.
        assertTrue(find(membership, "返回").performLongClick());
        Intent intent = shadowOf(membership).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("return_home", false));
        // The flags must equal exactly CLEAR_TOP and SINGLE_TOP together, so the existing home
        // screen receives the intent instead of a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(membership.isFinishing());

        // Home is moved to another page first, so its return to the home view can be seen.
        click(main, "下载");
        waitFor(main, () -> shownTexts(main).contains("没有可显示的文件。"));
        // The intent is delivered to the existing MainActivity, as single-top would, and it
        // switches back to the home view.
        home.newIntent(intent);
        idle();
        assertTrue(shownTexts(main).contains("快速查看"));
    }

    @Test
    public void swipeFromTheLeftEdgeLeavesTheScreen() {
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        // Starts 10 dp from the left edge and moves half the screen width to the right.
        swipe(settings, dp(settings, 10), dp(settings, 10) + settings.getWindow().getDecorView().getWidth() / 2);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void displaySizeChosenInSettingsScalesTheTextOnHome() {
        MainActivity main = launch();
        float standard = find(main, "Sync文件").getTextSize();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        click(settings, "大");
        assertNotNull(find(settings, "✓ 大"));
        assertEquals("large", app.getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE).getString("display_size", null));
        back(settings);

        // The large size scales text by 1.2. For example, a 20 px title becomes 24 px, within
        // 0.01.
        assertEquals(standard * 1.2F, find(main, "Sync文件").getTextSize(), 0.01F);
    }

    @Test
    public void favouritePathAddedAndRemovedInSettingsShowsOnHome() {
        // A folder under the storage root, so settings offers it as a favourite path to add.
        new File(root, "Music").mkdirs();
        MainActivity main = launch();
        assertNotNull(find(main, "查看收藏的文件夹"));
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        assertTrue(shownTexts(settings).contains("暂无收藏路径"));
        click(settings, "+ Music");
        assertNotNull(find(settings, "✕ Music"));
        back(settings);
        // Home now counts one shortcut path, and the favourites page lists the folder's full path.
        assertNotNull(find(main, "1 个快捷路径"));
        click(main, "收藏文件夹");
        assertTrue(shownTexts(main).contains(new File(root, "Music").getPath()));
        click(main, "返回");

        settings = open(main, "显示与快捷路径", SettingsActivity.class);
        click(settings, "✕ Music");
        assertNotNull(find(settings, "+ Music"));
        back(settings);
        // With the path removed, home shows its empty-favourites entry again.
        assertNotNull(find(main, "查看收藏的文件夹"));
    }

    @Test
    public void membershipScreenShowsTheBackendsAnswer() throws Exception {
        accountStandIn();
        signIn(app, "alice", "secret1");
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        SyncMembershipActivity membership = open(settings, "会员权益", SyncMembershipActivity.class);
        waitFor(membership, () -> shownTexts(membership).contains("Sync PRO 会员 · 未开通"));

        AccountStandIn.setMember("alice", true);
        // Pausing and resuming makes the screen ask the backend again and show the new answer.
        controllerOf(membership).pause().resume();
        waitFor(membership, () -> shownTexts(membership).contains("Sync PRO 会员 · 已开通"));
    }

    // --- rules the jobs rest on

    @Test
    public void aGuideClosedWithoutTheButtonComesBackAndRunsNothing() {
        unseen(SyncPage.FAVORITES);
        MainActivity main = launch();
        click(main, "收藏文件夹");
        Dialog first = ShadowDialog.getLatestDialog();
        // Closing with back neither opens the page nor stores the guide as seen.
        first.onBackPressed();
        idle();
        assertFalse(first.isShowing());
        assertFalse(shownTexts(main).contains("快捷跳转"));
        assertFalse(app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).getBoolean("FAVORITES", false));

        click(main, "收藏文件夹");
        Dialog second = ShadowDialog.getLatestDialog();
        // The next visit shows a new dialog instance.
        assertTrue(second != first && second.isShowing());
    }

    @Test
    public void onlyBackButtonsGoHomeOnALongPress() {
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        // A long press on something other than a back button is not handled and starts nothing.
        assertFalse(find(settings, "会员权益").performLongClick());
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aSwipeStartedAwayFromTheEdgeOrMostlyVerticalStays() {
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        int width = settings.getWindow().getDecorView().getWidth();
        // A swipe starting 40 dp in is not an edge swipe, so the screen stays.
        swipe(settings, dp(settings, 40), dp(settings, 40) + width / 2);
        assertFalse(settings.isFinishing());
        long now = SystemClock.uptimeMillis();
        // Starts at the edge, but the up event lies a full width lower and only half a width
        // across. That makes the gesture mostly vertical, and the screen stays.
        dispatch(settings, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, dp(settings, 10), 10, 0));
        dispatch(settings, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, dp(settings, 10) + width / 2, 10 + width, 0));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void theSwipeCancelsTheButtonItStartedOn() {
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        // A button lying within 24 dp of the left edge, so a swipe can start on it.
        TextView button = find(settings, "小");
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int x = at[0] + 2;
        assertTrue(x < dp(settings, 24));
        swipe(settings, x, at[1] + button.getHeight() / 2.0F, x + settings.getWindow().getDecorView().getWidth() / 2);
        assertTrue(settings.isFinishing());
        // The swipe closed the screen and the button's click was cancelled, so no display size was
        // stored.
        assertNull(app.getSharedPreferences("sync_file_settings", Context.MODE_PRIVATE).getString("display_size", null));
    }

    @Test
    public void withoutSignInTheMembershipScreenOffersSignIn() throws Exception {
        MainActivity main = launch();
        SettingsActivity settings = open(main, "显示与快捷路径", SettingsActivity.class);
        SyncMembershipActivity membership = open(settings, "会员权益", SyncMembershipActivity.class);
        waitFor(membership, () -> shownTexts(membership).contains("请先登录统一账号"));
        click(membership, "请先登录统一账号");
        // The sign-in prompt on the membership screen opens AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(membership).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers

    private void unseen(SyncPage page) {
        // Guides are keyed by the page's enum name, and false means not yet seen.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean(page.name(), false).commit();
    }

    /** MainActivity as the launcher starts it. */
    private MainActivity launch() {
        // The main action with the launcher category, as the launcher starts the app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(home);
        idle();
        return home.get();
    }

    /** Clicks label on from and starts the screen it asked for; from goes to the background. */
    private <T extends Activity> T open(Activity from, String label, Class<T> type) {
        click(from, label);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started by " + label, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen below is only paused, not stopped. back() resumes it.
        controllerOf(from).pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /** "返回" on a screen opened by open(); the screen below comes back. */
    private void back(Activity screen) {
        // Only valid for the top screen, since the last controller in screens is the one closed.
        click(screen, "返回");
        assertTrue(screen.isFinishing());
        ActivityController<?> top = screens.remove(screens.size() - 1);
        top.pause().stop().destroy();
        screens.get(screens.size() - 1).resume();
        idle();
    }

    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        // Fails the test if the activity was not opened through launch or open.
        throw new AssertionError("not open: " + activity);
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        swipe(activity, fromX, 100, toX);
    }

    /** Down at fromX, y; a move to toX; up there. */
    private static void swipe(Activity activity, float fromX, float y, float toX) {
        long now = SystemClock.uptimeMillis();
        // Events come 20 ms apart, and the move and the up both drift 2 px down.
        dispatch(activity, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        dispatch(activity, MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, y + 2, 0));
        dispatch(activity, MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, y + 2, 0));
    }

    private static void dispatch(Activity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
        // The event is recycled after dispatch. idle then runs work it posted, such as finishing.
        event.recycle();
        idle();
    }

    private static int dp(Activity activity, int value) {
        // Truncates: at density 1.5, 10 dp gives 15 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /** Runs the UI thread, with the clock moving, until the condition holds (10 s at most). */
    private static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
        // The wall-clock limit is 10 s. Each round sleeps 5 ms so other threads can answer, and
        // advances the looper 5 ms.
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen shows: " + shownTexts(activity));
            }
            Thread.sleep(5);
            idleFor(5);
        }
    }

    /** The shown text view that shows text. */
    private static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" not in:\n" + shownTexts(activity), found);
        return found;
    }

    private static TextView find(View view, String text) {
        // Hidden views and their subtrees are skipped. The search is depth-first and returns the
        // first exact text match in child order.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
