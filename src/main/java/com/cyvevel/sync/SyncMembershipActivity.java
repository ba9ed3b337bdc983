/*
 * Shows whether the signed-in account has membership and lists the benefits. buildContent lays out
 * the screen once in onCreate and keeps the status line in statusView. refresh runs on every
 * resume: it resets the status, arms a 15 s timeout on mainHandler and submits the check through
 * SessionClient with a ResponseCallback that carries refreshVersion. onDestroy removes the timeout
 * and shuts the client down, so nothing is left posting to a destroyed screen.
 */
package com.cyvevel.sync;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.DispatchTask;
import com.cyvevel.sync.core.ResponseCallback;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SettingsAction;
import com.cyvevel.sync.core.StorageUtils;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.UiStyles;

/**
 * "会员权益": the account's membership as the backend reports it, read again on every resume. Nothing
 * is bought here.
 */
public final class SyncMembershipActivity extends SwipeBackActivity {
    /**
     * Bound to the main looper, so the timeout runs on the UI thread and may change statusView.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Shows a retry when no answer came within 15 s. */
    public final DispatchTask refreshRunnable = new DispatchTask(19, this);
    public SessionClient accountClient;
    public TextView statusView;
    /**
     * e.g. resuming twice makes this 2, so a late answer to the first request, still carrying 1,
     * no longer counts.
     */
    public int refreshVersion;
    /**
     * Both flags start false, and buildContent reads them only when it runs, so the screen always
     * opens with the loading text in the non-member blue.
     */
    public boolean isMember;
    public boolean permissionsLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountClient = new SessionClient(this);
        buildContent();
        SwipeBackActivity.showGuideFor(this, SyncPage.MEMBERSHIP);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(refreshRunnable);
        accountClient.shutdown();
        super.onDestroy();
    }

    /** Only the answer to the latest call counts; ResponseCallback compares the version. */
    public final void refresh() {
        refreshVersion++;
        // The loaded flag is dropped for the new attempt, so a true left over from an earlier
        // answer does not describe this one.
        permissionsLoaded = false;
        statusView.setText("\u6b63\u5728\u8bfb\u53d6\u4f1a\u5458\u72b6\u6001\u2026");
        // Clears any retry action a timeout left on the status line, so tapping the loading text
        // does nothing.
        statusView.setOnClickListener(null);
        // Removing before posting keeps exactly one timeout pending; otherwise each quick resume
        // would leave one of its own.
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, 15000L);
        // Every membership check answers the membership flag; 11 is the membership screen's.
        SessionClient.submit(accountClient, 11, null, null, new ResponseCallback(refreshVersion, this), 6);
    }

    public final void buildContent() {
        // Text sizes follow the display scale from StorageUtils, while paddings and heights use
        // plain density.
        float scale = StorageUtils.displaySize(this).scale;
        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        title.setText("\u4f1a\u5458\u6743\u76ca");
        title.setTextSize(15.0F * scale);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView status = new TextView(this);
        // The nested choice gives three states: loading until permissionsLoaded is set, then
        // member or non-member.
        status.setText(!permissionsLoaded ? "\u6b63\u5728\u8bfb\u53d6\u4f1a\u5458\u72b6\u6001\u2026"
                : isMember ? "Sync PRO \u4f1a\u5458 \u00b7 \u5df2\u5f00\u901a" : "Sync PRO \u4f1a\u5458 \u00b7 \u672a\u5f00\u901a");
        status.setTextSize(13.0F * scale);
        // Green only for members; both loading and non-member use blue.
        status.setTextColor(isMember ? Color.rgb(88, 214, 141) : Color.rgb(111, 174, 255));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
        statusView = status;
        panel.addView(status);
        TextView benefits = new TextView(this);
        benefits.setText("\u4f1a\u5458\u53ef\u4f7f\u7528\u4e91\u76d8\u6587\u4ef6\uff08\u963f\u91cc\u4e91\u76d8\u3001\u5938\u514b\u7f51\u76d8\u3001\u767e\u5ea6\u7f51\u76d8\uff09\u3001\u76f8\u518c\u3001\u622a\u56fe\u6309\u94ae\uff0c\u4ee5\u53ca\u66f4\u5927\u7684\u4f20\u8f93\u5bb9\u91cf\u548c\u66f4\u591a\u540c\u6b65\u5185\u5bb9\u3002");
        benefits.setTextSize(11.5F * scale);
        benefits.setTextColor(Color.rgb(174, 181, 194));
        benefits.setPadding(0, 0, 0, (int) (12 * density));
        panel.addView(benefits);
        TextView back = new TextView(this);
        back.setText("\u8fd4\u56de");
        back.setTextSize(12.5F * scale);
        back.setTextColor(Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setMinHeight((int) (42 * density));
        back.setBackgroundColor(Color.rgb(29, 32, 38));
        back.setContentDescription("\u8fd4\u56de");
        back.setOnClickListener(new ClickListener(7, new SettingsAction(this, 3, null)));
        // bindBackLongPress reads the content description set above, which gives this button the
        // long press home.
        bindBackLongPress(back);
        panel.addView(back);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
    }
}
