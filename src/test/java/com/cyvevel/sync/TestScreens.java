/*
 * Gives the screen tests one way into state and UI: setup helpers write the same preferences and
 * app-op the app reads, and signIn runs the app's own session client so later screens find a
 * stored session. Waiting is done by polling. await and awaitIdle sleep briefly so background
 * threads can progress, then pump the main looper, and fail with the caller's message after 500
 * rounds. Views are found by walking the decor view's tree depth first and matching text or
 * content description; target, click and clickText act on what the finders return.
 */
package com.cyvevel.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevel.sync.core.RepositoryTask;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.AndroidKeyStoreStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the account stand-in and a signed-in session, the user's grants and
 * consents, the main looper run with its clock standing (idle) or moving 100 ms a step (tick), and
 * views found, clicked and read by what they show.
 */
public final class TestScreens {
    private TestScreens() {}

    // --- the account

    /** The account stand-in up with alice's account, and the key store the session is sealed with. */
    public static void accountStandIn() throws IOException {
        AndroidKeyStoreStandIn.install();
        AccountStandIn.start();
        AccountStandIn.addAccount("alice", "alice@example.com", "secret1");
    }

    /** Signs user in through the program's own client, as the sign-in screen does. */
    public static void signIn(Context context, String user, String password) {
        SessionClient client = new SessionClient(context, 0);
        try {
            new RepositoryTask(client, user, password, 0).invoke();
        } finally {
            // The client is shut down even when the sign-in throws, so a failure still reaches
            // shutdown before it propagates.
            client.shutdown();
        }
    }

    // --- what the user allowed

    /** The all-files access switch in the system settings (API 30+). */
    public static void allFilesAccess(Context context, int mode) {
        // Sets the all-files access app-op for this app's uid and package on the shadow
        // AppOpsManager; tests pass MODE_ALLOWED to grant it and MODE_IGNORED to withhold it.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    /** The file list's privacy terms and storage consent accepted. */
    public static void fileListConsented(Context context) {
        context.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_v2_accepted", true)
                .putBoolean("storage_consent_v1_accepted", true).commit();
    }

    /** Every page's first-use guide seen. */
    public static void allGuidesSeen(Context context) {
        SharedPreferences.Editor guides = context.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit();
        // One key per SyncPage constant, named by the constant. These are the same keys tests
        // write by hand, such as ITEMS or TRANSFER, and one commit writes them all.
        for (SyncPage page : SyncPage.values()) {
            guides.putBoolean(page.name(), true);
        }
        guides.commit();
    }

    // --- the main looper

    /** Runs what is due on the main looper; its clock stands. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by millis. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper with its clock moved on by 100 ms. */
    public static void tick() {
        // Each await round moves the clock 100 ms and sleeps 10 ms, so 500 rounds span at most 50
        // s of looper time and about 5 s of real time.
        idleFor(100);
    }

    /** Lets background work run and the main looper tick until the condition holds (500 steps at most). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns without
        // ticking; the closing assert checks once more, so a condition met on the last round still
        // passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            tick();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** As await, with the main looper's clock standing: only what is due runs. */
    public static void awaitIdle(String what, BooleanSupplier condition) throws InterruptedException {
        // The clock never moves here, so posts delayed into the future stay queued however long
        // this waits.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** await until the activity's window shows text. */
    public static void awaitText(Activity activity, String text) throws InterruptedException {
        // The message is built before waiting, so a failure shows the screen as it was when the
        // wait began.
        await("\"" + text + "\" on\n" + visibleTexts(activity), () -> visibleTexts(activity).contains(text));
    }

    // --- reading views

    /** The texts of the text views in view's tree that are visible in visible parents, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        // Each text is followed by a newline, so a row whose title and subtitle are two text views
        // reads title\nsubtitle, and contains can match both at once.
        collect(view, out, false);
        return out.toString();
    }

    public static String visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** As visibleTexts, of the views shown (View.isShown: also in a window), one a line. */
    public static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, true);
        return out.toString();
    }

    public static String shownTexts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out, boolean shown) {
        // Either check stops at the first failing view and skips its whole subtree; isShown also
        // requires every ancestor to be visible and the view to be attached to a window.
        if (shown ? !view.isShown() : view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses, so their texts are read too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, shown);
        }
    }

    /** The texts of all text views in view's tree, hidden ones too, one an element. */
    public static List<String> allTexts(View view) {
        List<String> out = new ArrayList<>();
        // There is no visibility check, so gone and invisible views count, in depth-first order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public static List<String> allTexts(Activity activity) {
        return allTexts(activity.getWindow().getDecorView());
    }

    // --- finding views

    /** The first text view in view's tree that shows text, hidden or not; null if none. */
    public static TextView findText(View view, String text) {
        return find(view, text, false);
    }

    public static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** As findText, among the views visible in visible parents. */
    public static TextView findVisibleText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, true);
    }

    private static TextView find(View view, String text, boolean visible) {
        if (visible && view.getVisibility() != View.VISIBLE) return null;
        // Whole-text equality, so a view whose text merely contains the wanted text does not
        // match; the first hit in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, visible);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view in view's tree with description as its content description, hidden or not; null if none. */
    public static View findDescribed(View view, String description) {
        // The view is checked before its children, so an outer view with the same description
        // wins.
        if (view.getContentDescription() != null && view.getContentDescription().toString().equals(description)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDescribed(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View findDescribed(Activity activity, String description) {
        return findDescribed(activity.getWindow().getDecorView(), description);
    }

    /** The shown view that takes clicks and has label as its text or description; null if none. */
    public static View clickable(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        CharSequence description = view.getContentDescription();
        // A click listener is required in both cases, since the whole alternative sits inside the
        // parentheses: a match on the content description or, for a text view, on its text.
        if (view.hasOnClickListeners() && (label.contentEquals(description == null ? "" : description)
                || view instanceof TextView && label.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = clickable(((ViewGroup) view).getChildAt(index), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The clickable view (a button, or the card or row holding a title) around the visible text view showing text. */
    public static View target(Activity activity, String text) {
        // Walks up from the text to the first ancestor that is clickable or long-clickable, or
        // returns the text view itself if it is one. Long-clickable counts so that rows used with
        // performLongClick are found.
        View view = findVisibleText(activity, text);
        assertNotNull("no \"" + text + "\" on\n" + visibleTexts(activity), view);
        while (!view.isClickable() && !view.isLongClickable()) view = (View) view.getParent();
        return view;
    }

    // --- clicking

    /** Clicks the clickable view labelled label in root's tree, then idles. */
    public static void click(View root, String label) {
        View view = clickable(root, label);
        assertNotNull("no button " + label + " in " + shownTexts(root), view);
        // performClick calls the listener directly, and idle then runs what it posted that is due
        // now; clickText ticks instead, so posts up to 100 ms ahead run too.
        view.performClick();
        idle();
    }

    public static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    /** Clicks the target showing text, then ticks. */
    public static void clickText(Activity activity, String text) {
        target(activity, text).performClick();
        tick();
    }
}
