/*
 * Runs a receive session for files sent from a phone. Showing and hiding views moves the screen
 * between a storage-grant state, pairing with the QR, progress and completed. startSession resets
 * every session field and, if storage access is granted, hands a pairing request to the single
 * worker thread. Results are matched against sessionVersion, as isCurrentSession does. While
 * resumed and paired, scheduleRefresh keeps one refreshTask posted on mainHandler, and refresh
 * lets only one poll run at a time through refreshRunning and refreshPending. onPause stops the
 * posting, and onDestroy clears the handler, closes the push channel and stops the worker.
 */
package com.cyvevel.sync;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.AttestationHelper;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.DispatchTask;
import com.cyvevel.sync.core.DispatchTask2;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.core.PushChannel;
import com.cyvevel.sync.core.StorageUtils;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.Token;
import com.cyvevel.sync.core.TransferActions;
import com.cyvevel.sync.core.UiStyles;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "导入": the phone sends files to the watch through the transfer service. The watch shows the
 * pairing code as a QR, follows the job's states by polling (TransferTask) and through a push
 * channel, and downloads each file into Download/Sync (DispatchTask2 12).
 */
public final class TransferActivity extends SwipeBackActivity {
    /** The progress bar's maximum: progress is shown in percent. */
    public static final int PROGRESS_MAX = 100;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the pairing request and the polls run in submit order and never
     * overlap.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
    /** Runs refresh on the main thread; scheduleRefresh moves it. */
    public final DispatchTask refreshTask = new DispatchTask(21, this);
    public AttestationHelper api;
    public ImageView qrImage;
    public TextView introText;
    public TextView statusText;
    public TextView detailText;
    public ProgressBar progress;
    public LinearLayout completedActions;
    public TextView accessButton;
    /**
     * Null until pairing succeeds, and again after every startSession; refresh and scheduleRefresh
     * do nothing while it is null.
     */
    public String pairCode;
    public File storageDir;
    /**
     * The open push channel, or null; it is closed and cleared on every new session and in
     * onDestroy.
     */
    public PushChannel socket;
    /**
     * No push-channel address is asked for while a token is pending.
     */
    public Token pendingToken;
    /**
     * No address request before this elapsedRealtime value; 0 allows one at once.
     */
    public long retryAtMs;
    /** Counts transfer sessions; results and push messages of an older session are dropped. */
    public int sessionVersion;
    /**
     * True while a poll is in flight on the worker.
     */
    public boolean refreshRunning;
    /**
     * Records that refresh was called during the poll in flight.
     */
    public boolean refreshPending;
    /**
     * Follows onResume and onPause, so refreshes are only scheduled while the screen is in front.
     */
    public boolean resumed;
    public boolean completed;
    public boolean finished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new AttestationHelper(getApplicationContext(), 0);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        title.setText("\u624b\u673a\u53d1\u9001\u6587\u4ef6");
        title.setTextSize(15.0F);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        qrImage = new ImageView(this);
        qrImage.setContentDescription("\u4f20\u8f93\u4e8c\u7ef4\u7801");
        qrImage.setVisibility(View.GONE);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(144), dp(144));
        qrParams.topMargin = dp(8);
        panel.addView(qrImage, qrParams);
        introText = text(11.0F, Color.rgb(174, 181, 194));
        introText.setText("\u7528\u624b\u673a\u626b\u63cf\u4e8c\u7ef4\u7801\uff0c\u5728\u7f51\u9875\u4e2d\u9009\u62e9\u6587\u4ef6\u53d1\u9001\u5230\u624b\u8868");
        panel.addView(introText);
        statusText = text(13.0F, Color.WHITE);
        panel.addView(statusText);
        detailText = text(11.0F, Color.rgb(174, 181, 194));
        panel.addView(detailText);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(PROGRESS_MAX);
        progress.setVisibility(View.GONE);
        panel.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
        // Stays hidden until startSession finds that storage access is missing.
        accessButton = button("\u6388\u6743\u5b58\u50a8", true, new TransferActions(this, 3));
        accessButton.setVisibility(View.GONE);
        panel.addView(accessButton);
        completedActions = new LinearLayout(this);
        completedActions.setOrientation(LinearLayout.VERTICAL);
        completedActions.setVisibility(View.GONE);
        completedActions.addView(button("\u6253\u5f00", true, new TransferActions(this, 1)));
        completedActions.addView(button("\u91cd\u65b0\u4f20\u8f93", false, new TransferActions(this, 0)));
        panel.addView(completedActions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(button("\u8fd4\u56de", false, new TransferActions(this, 2)));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
        // While the guide is up, the session starts only once it is acknowledged, through
        // TransferActions 0, the same action as the restart button.
        if (!showFirstUseGuide(SyncPage.TRANSFER, new TransferActions(this, 0))) {
            startSession();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Back from the all-files access settings with the grant: the transfer starts now.
        if (pairCode == null && accessButton.getVisibility() == View.VISIBLE && StorageUtils.hasStorageAccess()) {
            startSession();
        }
        // Resuming polls at once and restarts the cycle that onPause stopped; with no pairCode it
        // only clears the handler.
        scheduleRefresh(0L);
    }

    @Override
    public void onPause() {
        resumed = false;
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A null token removes every callback and message on this handler, the refresh task
        // included.
        mainHandler.removeCallbacksAndMessages(null);
        if (socket != null) {
            socket.close();
            socket = null;
        }
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to request 1201 restarts the session; startSession checks the grant itself,
        // so a denial just shows the grant button again.
        if (requestCode == 1201) {
            startSession();
        }
    }

    /**
     * Starts a new transfer session once storage may be written: a new pairing code is asked for
     * (DispatchTask2 13), and every result of the session before is dropped from here on.
     */
    public final void startSession() {
        // e.g. a poll launched under version 4 that returns after this raised it to 5 fails
        // isCurrentSession and is dropped.
        sessionVersion++;
        pairCode = null;
        completed = false;
        finished = false;
        // Clearing the token and the back-off lets the first poll of the new session ask for a
        // push address.
        pendingToken = null;
        retryAtMs = 0L;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        mainHandler.removeCallbacks(refreshTask);
        qrImage.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        completedActions.setVisibility(View.GONE);
        detailText.setText("");
        // Without access, the session stops here with the grant button showing and no pairing
        // request.
        if (!StorageUtils.hasStorageAccess()) {
            introText.setVisibility(View.GONE);
            statusText.setText("\u9700\u8981\u5b58\u50a8\u6388\u6743");
            detailText.setText("\u63a5\u6536\u7684\u6587\u4ef6\u4fdd\u5b58\u5230 Download/Sync");
            accessButton.setVisibility(View.VISIBLE);
            return;
        }
        accessButton.setVisibility(View.GONE);
        introText.setVisibility(View.VISIBLE);
        statusText.setText("\u6b63\u5728\u8fde\u63a5\u4f20\u8f93\u670d\u52a1\u2026");
        // The version travels with the request, so its result can be matched to this session.
        worker.execute(new DispatchTask2(this, Integer.valueOf(sessionVersion), null, 13));
    }

    /** Runs refresh after delay, replacing a refresh that was scheduled before. */
    public final void scheduleRefresh(long delay) {
        // Removal comes before the checks, so a call that cannot post still cancels the pending
        // refresh.
        mainHandler.removeCallbacks(refreshTask);
        if (resumed && pairCode != null && !isFinishing()) {
            mainHandler.postDelayed(refreshTask, delay);
        }
    }

    /**
     * One poll at a time (DispatchTask2 15, answered by TransferTask); a refresh asked for meanwhile
     * runs when the answer is in. The push channel's address is asked for while no channel is
     * open and its back-off (TaskDispatcher 26) has run out.
     */
    public final void refresh() {
        if (pairCode == null) {
            return;
        }
        if (refreshRunning) {
            // However many calls arrive during one poll, the boolean allows at most one extra poll
            // afterwards.
            refreshPending = true;
            return;
        }
        refreshRunning = true;
        // e.g. right after startSession there is no channel, no token and retryAtMs is 0, so the
        // first poll asks for the address.
        boolean wantSocket = socket == null && pendingToken == null && SystemClock.elapsedRealtime() >= retryAtMs;
        worker.execute(new DispatchTask2(this, Boolean.valueOf(wantSocket), Integer.valueOf(sessionVersion), 15));
    }

    /** All files of the job are on the watch; the session stays open for more. */
    public final void showCompleted(int count) {
        completed = true;
        finished = false;
        // Dropping FLAG_KEEP_SCREEN_ON lets the display turn off normally again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        qrImage.setVisibility(View.GONE);
        introText.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        statusText.setText("\u5df2\u63a5\u6536 " + count + " \u4e2a\u6587\u4ef6");
        detailText.setText("\u4fdd\u5b58\u5728 Download/Sync");
        completedActions.setVisibility(View.VISIBLE);
        // Polling continues every 2.5 s, so a further job in the same session is noticed.
        scheduleRefresh(2500L);
    }

    public static boolean isCurrentSession(TransferActivity activity, int version) {
        return version == activity.sessionVersion;
    }

    /** done of total in percent, 0 for an unknown total, at most PROGRESS_MAX. */
    public static int percent(long done, long total) {
        // A zero or negative total gives 0 instead of a division by zero.
        if (total <= 0) {
            return 0;
        }
        // e.g. 3 of 8 bytes is 300 / 8 = 37 after integer division; a done larger than total is
        // capped at 100, and a negative one is raised to 0.
        return (int) Math.max(0L, Math.min(PROGRESS_MAX, done * 100 / total));
    }

    public final TextView text(float size, int color) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(4));
        return view;
    }

    public final TextView button(String text, boolean primary, ActionCallback callback) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12.5F);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setMinHeight(dp(40));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.rgb(53, 132, 247) : Color.rgb(29, 32, 38));
        background.setCornerRadius(dp(20));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), background, null));
        view.setContentDescription(text);
        view.setOnClickListener(new ClickListener(13, callback));
        // Only 返回 passes the back-label check, so only it also goes home on a long press.
        bindBackLongPress(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Spacing goes above each button here, where the other screens' buttons use a bottom
        // margin.
        params.topMargin = dp(6);
        view.setLayoutParams(params);
        return view;
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel; e.g. the 144 dp QR at density 1.33 is 191.52, plus 0.5,
        // stored as 192 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }
}
