/*
 * Builds every account page in code and swaps the whole content view whenever the page changes.
 * Clicks go through small callback objects that are handed this activity. Startup first asks the
 * backend for the app status, and only an enabled answer sets ready; the periodic session check
 * and the one-time sibling sign-in check both wait on that flag. Backend requests go through the
 * SessionClient's dispatch with a callback object. Timed work is posted on one main-looper Handler
 * under the token objects, so onPause and onDestroy can cancel it by group.
 */
package com.cyvevel.sync.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.cyvevel.sync.R;
import com.cyvevel.sync.core.AccountInfo;
import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ApiException;
import com.cyvevel.sync.core.AppStatus;
import com.cyvevel.sync.core.AuthAction;
import com.cyvevel.sync.core.AuthResultCallback;
import com.cyvevel.sync.core.AuthFlowCallback;
import com.cyvevel.sync.core.AuthFormListener;
import com.cyvevel.sync.core.AuthMode;
import com.cyvevel.sync.core.AuthTask;
import com.cyvevel.sync.core.ClickHandler2;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.CrossAppSource;
import com.cyvevel.sync.core.DialogButtonListener;
import com.cyvevel.sync.core.DismissListener;
import com.cyvevel.sync.core.DispatchTask2;
import com.cyvevel.sync.core.FlagState;
import com.cyvevel.sync.core.FlagSupplier;
import com.cyvevel.sync.core.SessionAction;
import com.cyvevel.sync.core.SessionCheckCallback;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.StringHelpers;
import com.cyvevel.sync.core.UiStyles;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The unified account screen: the account page (signed in or the ways to sign in), password
 * sign-in, QR sign-in, registration, and one-tap sign-in through a sibling app. Gated jobs open it
 * when they find no session and carry on when it finishes signed in. The app status ("cloud
 * control") is asked first; a blocked app gets a dialog that only closes the task.
 */
public final class AuthActivity extends Activity {
    /**
     * The palette used by every page builder below; public static, so code outside this class can
     * reach it too.
     */
    public static final int TEXT_PRIMARY = Color.rgb(255, 255, 255);
    public static final int TEXT_MUTED = Color.rgb(184, 184, 190);
    public static final int DARK_SURFACE = Color.rgb(28, 28, 30);
    public static final int ACCENT_BLUE = Color.rgb(77, 181, 255);
    public static final int ACCENT_GREEN = Color.rgb(0, 199, 119);
    public static final int ACCENT_WARNING = Color.rgb(255, 190, 92);
    public static final int ACCENT_ERROR = Color.rgb(255, 132, 148);
    /**
     * Passed to resolveActivity as its query flags.
     */
    public static final int NO_FLAGS = 0;
    // Tokens of the posted tasks: the code countdown, the ticket polls, the session re-check.
    public static final Object REGISTER_TOKEN = new Object();
    /**
     * scheduleQrPoll posts under RESUME_TOKEN, so onPause removing it stops QR polling until
     * onResume schedules the next poll.
     */
    public static final Object RESUME_TOKEN = new Object();
    public static final Object STATUS_TOKEN = new Object();
    public static final String SEND_CODE = "\u53d1\u9001\u9a8c\u8bc1\u7801";

    /**
     * Bound to the main looper, so every posted task runs on the UI thread and may touch views
     * directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate before anything dispatches through it, and shut down in onDestroy.
     */
    public SessionClient repository;
    /**
     * The page now showing; onResume reads it to resume QR polling. Every page builder sets it
     * first.
     */
    public AuthMode screen = AuthMode.HOME;
    /**
     * True between onResume and onPause; refreshSessionIfReady requires it, so no session check
     * starts while the screen is in the background.
     */
    public boolean resumed;
    // The app status answered enabled; until then nothing is checked or scheduled.
    public boolean ready;
    /**
     * Set before the status request so a repeated call returns early; requestAppConfig never
     * clears it itself.
     */
    public boolean bootstrapping;
    /**
     * Marks a session check as running or scheduled. onPause and showBlockedDialog clear it, so a
     * later refreshSessionIfReady can start a new one.
     */
    public boolean refreshing;
    /**
     * Once set, checkSessionOnce returns at once, so the sibling sign-in lookup runs at most once
     * while it stays set.
     */
    public boolean statusChecked;
    /**
     * The blocked dialog now shown, if any; showBlockedDialog replaces it and onDestroy dismisses
     * it.
     */
    public Dialog currentDialog;
    /**
     * The status that last blocked the app, kept after the dialog is built.
     */
    public AppStatus blockedStatus;
    /**
     * Null while no QR ticket is held; scheduleQrPoll does nothing then.
     */
    public String qrTicket;
    /**
     * The poll interval in seconds that onResume hands back to scheduleQrPoll.
     */
    public int qrIntervalSeconds;
    // One-tap sign-in: the ticket, whether the sibling providers were offered it, and the sibling
    // link screens still to try.
    public String pendingTicket;
    /**
     * False until launchNextTicketApp queues the provider offer; the link screens are only tried
     * after it is set.
     */
    public boolean ticketRequested;
    public List candidateApps;
    /**
     * Index of the next candidate app to try; every entry before it has already been launched or
     * skipped.
     */
    public int targetIndex;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client must exist before requestAppConfig, which dispatches through it.
        this.repository = new SessionClient(this, 0);
        // Black bars match the black page container built in showPage.
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        requestAppConfig();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before the refresh so refreshSessionIfReady's resumed test passes.
        this.resumed = true;
        refreshSessionIfReady();
        // A QR poll that came while paused was dropped; polling goes on from here.
        if (this.screen == AuthMode.QR && this.qrTicket != null) {
            scheduleQrPoll(this.qrIntervalSeconds);
        }
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        // Removing STATUS_TOKEN below drops any scheduled re-check, so refreshing is cleared to
        // match; otherwise refreshSessionIfReady would wait on a check that will never run.
        this.refreshing = false;
        this.handler.removeCallbacksAndMessages(STATUS_TOKEN);
        this.handler.removeCallbacksAndMessages(RESUME_TOKEN);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // A null token removes every posted task, so no poll or countdown fires against views that
        // are gone.
        this.handler.removeCallbacksAndMessages(null);
        Dialog dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // The client is shut down last, after the dialog is gone.
        this.repository.shutdown();
        super.onDestroy();
    }

    /** Asks the backend for the app status; AuthResultCallback case 0 opens the screen or blocks it. */
    public final void requestAppConfig() {
        if (this.bootstrapping) {
            return;
        }
        this.bootstrapping = true;
        // The waiting card is shown before the answer arrives, so the screen is never blank.
        showMessageCard("\u6b63\u5728\u6821\u9a8c\u5e94\u7528\u72b6\u6001\u2026", false);
        this.repository.dispatch(new SessionAction(this.repository, 0), new AuthResultCallback(this, 0));
    }

    /** Checks the stored session with the backend now; with announce the result is told on the account page. */
    public final void refreshSession(boolean announce) {
        // Set before the dispatch; the scheduled re-check is removed so only the check started
        // here is pending.
        this.refreshing = true;
        this.handler.removeCallbacksAndMessages(STATUS_TOKEN);
        this.repository.dispatch(new SessionAction(this.repository, 1), new SessionCheckCallback(this, announce));
    }

    /** Starts the session check unless one is running or scheduled (SessionCheckCallback repeats it every 300 s). */
    public final void refreshSessionIfReady() {
        // All four conditions must hold: status enabled, in front, no check pending, and a stored
        // session to check. Without a session there is nothing to refresh.
        if (this.ready && this.resumed && !this.refreshing
                && ((SessionStore) this.repository.store).currentSession() != null) {
            refreshSession(false);
        }
    }

    /** Once per screen: without a session, a sibling app signed in to the account may sign this one in. */
    public final void checkSessionOnce() {
        // Also waits for ready, so nothing is asked of the backend while the app status is unknown
        // or blocked.
        if (this.statusChecked || !this.ready) {
            return;
        }
        this.statusChecked = true;
        // Only a signed-out app looks for a session held by a sibling app.
        if (((SessionStore) this.repository.store).currentSession() == null) {
            this.repository.dispatch(new SessionAction(this.repository, 2), new AuthResultCallback(this, 1));
        }
    }

    /**
     * Offers the one-tap ticket first to the sibling apps' account providers (AuthTask 0, no screen),
     * then, one at a time, to the link screens of the candidate apps that are installed.
     */
    public final void launchNextTicketApp() {
        // Read once into a local, so the ticket stays the same through the whole launch even if
        // the field changes.
        String ticket = this.pendingTicket;
        if (ticket == null || isFinishing()) {
            return;
        }
        // The first call only queues the provider offer on the dispatcher's executor and returns;
        // the link screens are only reached on a later call.
        if (!this.ticketRequested) {
            this.ticketRequested = true;
            ((ExecutorService) this.repository.dispatcher).execute(new AuthTask(this, ticket, 0));
            return;
        }
        // The index moves on before the resolve test, so an app that is not installed is skipped
        // and a launched one is never retried. Example: candidates A and B with A missing: the
        // index goes 0 to 1, A fails to resolve, then 1 to 2 and B is launched; the next call
        // finds 2 equal to the size and ends.
        while (this.targetIndex < this.candidateApps.size()) {
            CrossAppSource source = (CrossAppSource) this.candidateApps.get(this.targetIndex);
            this.targetIndex++;
            Intent intent = new Intent().setClassName(source.packageName, source.activityName)
                    .putExtra("target_app_id", getPackageName())
                    .putExtra("target_display_name", getString(R.string.app_name))
                    .putExtra("ticket", ticket);
            // A null result means no activity matches this package and class, so the candidate is
            // passed over.
            if (getPackageManager().resolveActivity(intent, NO_FLAGS) != null) {
                // Request code 41 is the one onActivityResult accepts.
                startActivityForResult(intent, 41);
                return;
            }
        }
        // Every candidate is used up: clearing the ticket makes later calls and late results
        // return at once.
        this.pendingTicket = null;
    }

    /**
     * A sibling's link screen approved the ticket: it is polled (DispatchTask2 case 0). That app
     * could not (no session there): the next one is tried. Declined: one-tap sign-in ends.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or ones arriving after one-tap sign-in ended, are ignored.
        if (requestCode != 41 || this.pendingTicket == null) {
            return;
        }
        // Only RESULT_OK, or a non-OK result flagged link_unavailable, goes on; anything else,
        // including a result with no data, ends one-tap sign-in.
        if (resultCode != RESULT_OK && (data == null || !data.getBooleanExtra("link_unavailable", false))) {
            this.pendingTicket = null;
            return;
        }
        FlagState accepted = new FlagState();
        // True only for RESULT_OK; a link_unavailable result goes on with false.
        accepted.value = resultCode == RESULT_OK;
        // run() is called directly, so the task runs here on the UI thread, not on the dispatcher.
        new DispatchTask2(this, this.pendingTicket, accepted, 0).run();
    }

    /** The next poll of the QR ticket (AuthTask 1) after the server's interval, at least a second. */
    public final void scheduleQrPoll(int seconds) {
        // A cleared ticket, for example after showQrScreen, stops the chain of polls.
        String ticket = this.qrTicket;
        if (ticket == null) {
            return;
        }
        // Times are on the uptime clock, which does not advance in deep sleep. Example: seconds 0
        // gives a 1000 ms delay, and seconds 5 gives 5000 ms.
        this.handler.postAtTime(new AuthTask(this, ticket, 1), RESUME_TOKEN,
                SystemClock.uptimeMillis() + Math.max(1, seconds) * 1000L);
    }

    /**
     * Signed in: the account, "刷新状态" and "退出登录". Signed out: the ways to sign in. message, when
     * given, is shown under the title.
     */
    public final void showAccountScreen(String message) {
        // The page is rebuilt from the stored session each time, so it shows whatever was signed
        // in or out since the last build.
        this.screen = AuthMode.HOME;
        AccountSession session = ((SessionStore) this.repository.store).currentSession();
        LinearLayout layout;
        if (session != null) {
            AccountInfo user = session.user;
            layout = createHeaderLayout("\u7edf\u4e00\u8d26\u53f7", "\u5df2\u767b\u5f55");
            addMessage(layout, message);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(12), dp(8), dp(12), dp(8));
            card.setBackground(createRoundedBackground(18.0F, DARK_SURFACE));
            // The nickname is always shown; the email and status lines only when they are not
            // blank.
            card.addView(createLabel(user.nickname, 15.0F, TEXT_PRIMARY));
            if (!StringHelpers.isNullOrBlank(user.email)) {
                card.addView(createLabel(user.email, 11.5F, TEXT_MUTED));
            }
            if (!StringHelpers.isNullOrBlank(user.statusText)) {
                card.addView(createLabel(user.statusText, 11.5F, ACCENT_GREEN));
            }
            layout.addView(card, createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 4, 0));
            layout.addView(createActionButton("\u5237\u65b0\u72b6\u6001", false, new AuthAction(this, 11)));
            layout.addView(createActionButton("\u9000\u51fa\u767b\u5f55", false, new AuthAction(this, 12)));
        } else {
            layout = createHeaderLayout("\u7edf\u4e00\u8d26\u53f7", "\u767b\u5f55\u540e\u53ef\u4f7f\u7528\u4e91\u76d8\u3001\u622a\u56fe\u4e0e\u540c\u6b65");
            addMessage(layout, message);
            layout.addView(createIconButton("\u8d26\u53f7\u5bc6\u7801\u767b\u5f55", true, R.drawable.ic_account_login, new AuthAction(this, 8)));
            layout.addView(createActionButton("\u624b\u673a\u626b\u7801\u767b\u5f55", false, new AuthAction(this, 10)));
            layout.addView(createIconButton("\u6ce8\u518c\u65b0\u8d26\u53f7", false, R.drawable.ic_account_register, new AuthAction(this, 9)));
        }
        // Every variant of the page ends with the back button.
        layout.addView(createActionButton("\u2039  \u8fd4\u56de", false, new AuthAction(this, 0)));
        showPage(layout, false);
    }

    /**
     * A null message adds nothing; an empty string still adds an empty line.
     */
    private void addMessage(LinearLayout layout, String message) {
        if (message != null) {
            TextView text = createBodyText(message);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(ACCENT_BLUE);
            layout.addView(text);
        }
    }

    /**
     * The register form: account, password twice, and the email with its code ("发送验证码" runs
     * ClickHandler2 kind 2, the countdown is RegisterCountdown). AuthFormListener checks and sends it.
     */
    public final void showRegisterScreen() {
        this.screen = AuthMode.REGISTER;
        // Cancels a countdown posted for an earlier register page, whose button has been replaced.
        this.handler.removeCallbacksAndMessages(REGISTER_TOKEN);
        LinearLayout layout = createHeaderLayout("\u6ce8\u518c\u65b0\u8d26\u53f7", "\u6ce8\u518c\u540e\u5373\u767b\u5f55\uff0c\u540c\u7cfb\u5217\u5e94\u7528\u901a\u7528");
        EditText accountInput = createInputField(InputType.TYPE_CLASS_TEXT, "\u8d26\u53f7");
        EditText passwordInput = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "\u5bc6\u7801\uff08\u81f3\u5c11 6 \u4f4d\uff09");
        EditText confirmInput = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "\u786e\u8ba4\u5bc6\u7801");
        CheckBox emailCheckBox = new CheckBox(this);
        emailCheckBox.setText("\u7ed1\u5b9a\u90ae\u7bb1");
        emailCheckBox.setTextColor(TEXT_PRIMARY);
        // Starts checked, so the email fields are in play by default.
        emailCheckBox.setChecked(true);
        EditText emailInput = createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "\u90ae\u7bb1");
        EditText codeInput = createInputField(InputType.TYPE_CLASS_NUMBER, "6 \u4f4d\u9a8c\u8bc1\u7801");
        TextView statusText = createBodyText("");
        statusText.setGravity(Gravity.CENTER);
        // The action given here is overwritten by the listener set on the next line.
        TextView sendCode = createActionButton(SEND_CODE, false, new FlagSupplier(0));
        sendCode.setOnClickListener(new ClickHandler2(emailInput, null, statusText, sendCode, this, 2));
        LinearLayout submit = createIconButton("\u6ce8\u518c\u5e76\u767b\u5f55", true, R.drawable.ic_account_register, new FlagSupplier(0));
        submit.setOnClickListener(new AuthFormListener(accountInput, passwordInput, confirmInput, emailCheckBox, emailInput, codeInput, this, statusText, submit));
        // The array order is the order the fields appear on the page.
        for (View view : new View[]{accountInput, passwordInput, confirmInput, emailCheckBox, emailInput, sendCode, codeInput, statusText, submit}) {
            layout.addView(view);
        }
        layout.addView(createActionButton("\u2039  \u8fd4\u56de", false, new AuthAction(this, 4)));
        showPage(layout, false);
    }

    /** Asks for a QR ticket; AuthFlowCallback case 2 draws it and starts the polls. */
    public final void showQrScreen() {
        this.screen = AuthMode.QR;
        // Cleared first, so onResume and scheduleQrPoll do not poll an old ticket before the new
        // one arrives.
        this.qrTicket = null;
        LinearLayout layout = createHeaderLayout("\u624b\u673a\u626b\u63cf\u767b\u5f55", "\u7528\u624b\u673a\u626b\u7801\u5e76\u786e\u8ba4\u6388\u6743");
        TextView statusText = createBodyText("\u6b63\u5728\u83b7\u53d6\u4e8c\u7ef4\u7801\u2026");
        statusText.setGravity(Gravity.CENTER);
        layout.addView(statusText);
        layout.addView(createActionButton("\u2039  \u8fd4\u56de", false, new AuthAction(this, 7)));
        // The display stays on while the code is on screen to be scanned.
        showPage(layout, true);
        // The status text is passed along so the callback can write the outcome into it.
        this.repository.dispatch(new SessionAction(this.repository, 2), new AuthFlowCallback(2, this, statusText));
    }

    /** A page with one message; retry offers to ask for the app status again. */
    public final void showMessageCard(String message, boolean retry) {
        // The empty subtitle is blank, so the header shows the title alone.
        LinearLayout layout = createHeaderLayout("\u7edf\u4e00\u8d26\u53f7", "");
        TextView text = createBodyText(message);
        text.setGravity(Gravity.CENTER);
        // Retry cards use the warning colour; plain progress cards are muted.
        text.setTextColor(retry ? ACCENT_WARNING : TEXT_MUTED);
        layout.addView(text);
        if (retry) {
            layout.addView(createActionButton("\u91cd\u8bd5", true, new AuthAction(this, 1)));
        }
        layout.addView(createActionButton("\u2039  \u8fd4\u56de", false, new AuthAction(this, 0)));
        showPage(layout, false);
    }

    /**
     * The app is blocked or switched off: a dialog that cannot be cancelled, whose buttons close the
     * task. If it goes away otherwise while still blocked, DismissListener case 0 brings it back.
     */
    public final void showBlockedDialog(AppStatus status) {
        // These flags and the scheduled check are cleared before the finishing test, so even when
        // no dialog can be shown, no session check restarts.
        this.ready = false;
        this.refreshing = false;
        this.blockedStatus = status;
        this.handler.removeCallbacksAndMessages(STATUS_TOKEN);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // currentDialog is cleared before the old dialog is dismissed, so anything reading it
        // during that dismissal sees no dialog.
        Dialog previous = this.currentDialog;
        this.currentDialog = null;
        if (previous != null) {
            previous.dismiss();
        }
        String message = status.message;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("\u5e94\u7528\u6682\u4e0d\u53ef\u7528")
                .setMessage(!StringHelpers.isNullOrBlank(message) ? message : "\u5e94\u7528\u5df2\u88ab\u505c\u7528\u3002")
                .setCancelable(false)
                .setPositiveButton("\u9000\u51fa", new DialogButtonListener(this, 0))
                .setNegativeButton("\u5173\u95ed", new DialogButtonListener(this, 1))
                .create();
        // currentDialog is set only after the listener is attached and before show().
        dialog.setOnDismissListener(new DismissListener(0, this));
        this.currentDialog = dialog;
        dialog.show();
    }

    /** The server's message for an ApiException, a network text for a failed connection. */
    public static String errorMessageOf(Throwable error) {
        if (error instanceof ApiException) {
            return ((ApiException) error).message;
        }
        // Also covers subclasses such as SocketTimeoutException.
        if (error instanceof IOException) {
            return "\u670d\u52a1\u5668\u6682\u65f6\u4e0d\u53ef\u8fbe\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002";
        }
        // Falls back to the class name, so a message-less NullPointerException reads
        // "NullPointerException".
        String message = error.getMessage();
        return message != null ? message : error.getClass().getSimpleName();
    }

    /** Replaces the screen with page under the clock; keepScreenOn holds the screen on (the QR page). */
    public final void showPage(View page, boolean keepScreenOn) {
        // The flag is set or cleared on every page change, so leaving the QR page turns it off.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A ScrollView lets pages taller than the screen scroll; fillViewport stretches short
        // pages to its height.
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroller.setVerticalScrollBarEnabled(false);
        // The top padding (at least 28dp) keeps the page clear of the 25dp clock until it scrolls.
        UiStyles.setScreenPadding(scroller, UiStyles.getScreenLayout(this));
        // With padding not clipping, content scrolls up under the clock instead of being cut at
        // the padding edge.
        scroller.setClipToPadding(false);
        scroller.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextClock clock = new TextClock(this);
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setGravity(Gravity.CENTER);
        clock.setIncludeFontPadding(false);
        clock.setTextSize(12.0F);
        clock.setTextColor(TEXT_PRIMARY);
        clock.setBackgroundColor(Color.BLACK);
        // Added after the scroller, so the FrameLayout draws the 25dp clock on top of the page.
        container.addView(clock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(25), Gravity.TOP));
        // The whole view tree is replaced, so views and listeners of the previous page are
        // dropped.
        setContentView(container);
    }

    /** A page: vertical, centred, with its title and (when not blank) a subtitle. */
    public final LinearLayout createHeaderLayout(String title, String subtitle) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleView = createLabel(title, 17.0F, TEXT_PRIMARY);
        titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
        layout.addView(titleView);
        // Only a blank subtitle is skipped.
        if (!StringHelpers.isBlank(subtitle)) {
            TextView subtitleView = createBodyText(subtitle);
            subtitleView.setGravity(Gravity.CENTER);
            layout.addView(subtitleView);
        }
        return layout;
    }

    public final EditText createInputField(int inputType, String hint) {
        EditText input = new EditText(this);
        input.setInputType(inputType);
        input.setHint(hint);
        // The hint doubles as the accessibility label, since the field has no separate label.
        input.setContentDescription(hint);
        input.setTextSize(13.0F);
        input.setTextColor(TEXT_PRIMARY);
        input.setHintTextColor(TEXT_MUTED);
        input.setBackground(createRoundedBackground(12.0F, DARK_SURFACE));
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setLayoutParams(createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3, 3, 0));
        return input;
    }

    public final TextView createBodyText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(11.5F);
        view.setTextColor(TEXT_MUTED);
        // Adds 1dp between lines on top of the normal line height.
        view.setLineSpacing(dp(1), 1.0F);
        view.setPadding(dp(4), dp(3), dp(4), dp(3));
        return view;
    }

    public final TextView createLabel(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // Full width, wrap-content height, 2dp above and below.
        view.setLayoutParams(createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, 2, 0));
        return view;
    }

    /** A full-width button; primary ones are green with black text. */
    public final TextView createActionButton(String label, boolean primary, ActionCallback action) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(13.0F);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(primary ? Color.BLACK : TEXT_PRIMARY);
        button.setTypeface(button.getTypeface(), android.graphics.Typeface.BOLD);
        // A ripple in the muted colour over a rounded fill; the null mask bounds the ripple by
        // that fill.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(TEXT_MUTED),
                createRoundedBackground(20.0F, primary ? ACCENT_GREEN : DARK_SURFACE), null));
        button.setContentDescription(label);
        button.setOnClickListener(new ClickListener(1, action));
        // Because 38 is above 0, createParams treats it as dp; the width of -1 passes through as
        // MATCH_PARENT.
        button.setLayoutParams(createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, 38, 3, 3, 0));
        return button;
    }

    /** A full-width button with an icon before its label. */
    public final LinearLayout createIconButton(String label, boolean primary, int icon, ActionCallback action) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(TEXT_MUTED),
                createRoundedBackground(20.0F, primary ? ACCENT_GREEN : DARK_SURFACE), null));
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(icon);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is a fixed 18dp square, scaled down to fit if larger.
        button.addView(iconView, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(13.0F);
        text.setTextColor(primary ? Color.BLACK : TEXT_PRIMARY);
        text.setTypeface(text.getTypeface(), android.graphics.Typeface.BOLD);
        text.setPadding(dp(6), 0, 0, 0);
        button.addView(text);
        button.setContentDescription(label);
        button.setOnClickListener(new ClickListener(1, action));
        button.setLayoutParams(createParams(this, ViewGroup.LayoutParams.MATCH_PARENT, 38, 3, 3, 0));
        return button;
    }

    public final GradientDrawable createRoundedBackground(float radius, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // The radius is given in dp and converted here; 20 at density 2 is 40 px.
        background.setCornerRadius(radius * getResources().getDisplayMetrics().density);
        return background;
    }

    public final int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 25 at density 1.5 is 37.5,
        // plus 0.5 gives 38.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Width is in pixels or -1 / -2; a height above 0 and the margins are in dp. Mask bit 4 leaves
     * the top margin at 0 and bit 8 the bottom margin at 6 dp.
     */
    public static LinearLayout.LayoutParams createParams(AuthActivity activity, int width, int height, int top, int bottom, int mask) {
        // Example: (-1, 38, 3, 3, 0) at density 2 keeps width -1, height 76 px and margins of 6
        // px; mask 12 instead gives top 0 and bottom 12 px.
        int topMargin = (mask & 4) != 0 ? 0 : top;
        int bottomMargin = (mask & 8) != 0 ? 6 : bottom;
        // Zero and negative heights pass through, so -2 stays WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height > 0 ? activity.dp(height) : height);
        params.topMargin = activity.dp(topMargin);
        params.bottomMargin = activity.dp(bottomMargin);
        return params;
    }
}
