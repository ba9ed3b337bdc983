/*
 * Shows one file's name and starts sharing it. The path comes from the file_path extra, and the
 * layout is built once. startShare runs at once or, on first use, from the guide. startShare stops
 * early if the file is missing; otherwise it dispatches a session action whose result goes to
 * ResultHandler together with the file and a descriptor holding its name. The QR image, progress
 * bar and texts start hidden or empty and are kept in fields for the later steps. onDestroy stops
 * the worker thread and the client.
 */
package com.cyvevel.sync;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.core.ReaderDescriptor;
import com.cyvevel.sync.core.ResultHandler;
import com.cyvevel.sync.core.SessionAction;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SettingsAction;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.UiStyles;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "分享到手机": the file from the details page goes up to the share service and its QR lets the
 * phone download it. The signed-in account is checked first (ResultHandler 3); the service shares
 * only for members.
 */
public final class ShareActivity extends SwipeBackActivity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread. onDestroy calls shutdownNow, which interrupts a running task and
     * drops any queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(8));
    public SessionClient client;
    public File file;
    public ImageView qrImage;
    public TextView statusText;
    public TextView detailText;
    public ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new SessionClient(this, 0);
        // The path is fixed for the life of the screen; startShare checks later whether it still
        // names a file.
        file = new File(getIntent().getStringExtra("file_path"));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        title.setText("\u5206\u4eab\u5230\u624b\u673a");
        title.setTextSize(15.0F);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView name = new TextView(this);
        name.setText(file.getName());
        name.setTextSize(11.0F);
        name.setTextColor(Color.rgb(111, 174, 255));
        name.setGravity(Gravity.CENTER);
        panel.addView(name);
        qrImage = new ImageView(this);
        qrImage.setContentDescription("\u5206\u4eab\u4e8c\u7ef4\u7801");
        qrImage.setVisibility(View.GONE);
        // The QR is 144 dp square, 288 px at density 2.0, and starts out GONE.
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(144), dp(144));
        qrParams.topMargin = dp(8);
        panel.addView(qrImage, qrParams);
        statusText = new TextView(this);
        statusText.setTextSize(13.0F);
        statusText.setTextColor(Color.WHITE);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(8), 0, dp(4));
        panel.addView(statusText);
        detailText = new TextView(this);
        detailText.setTextSize(11.0F);
        detailText.setTextColor(Color.rgb(174, 181, 194));
        detailText.setGravity(Gravity.CENTER);
        panel.addView(detailText);
        // Horizontal style with a maximum of 100, so progress values read as percentages.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        panel.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
        TextView back = new TextView(this);
        back.setText("\u8fd4\u56de");
        back.setTextSize(12.5F);
        back.setGravity(Gravity.CENTER);
        back.setTextColor(Color.WHITE);
        back.setMinHeight(dp(40));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(29, 32, 38));
        background.setCornerRadius(dp(20));
        back.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), background, null));
        back.setContentDescription("\u8fd4\u56de");
        // Uses the same SettingsAction (3, no path) as the display settings screen's back button,
        // but wrapped by ClickListener 14.
        back.setOnClickListener(new ClickListener(14, new SettingsAction(this, 3, null)));
        bindBackLongPress(back);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        backParams.topMargin = dp(10);
        panel.addView(back, backParams);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
        // The guide asks first; its confirmation starts the share.
        if (!showFirstUseGuide(SyncPage.SHARE, new ActionTask(17, this, null))) {
            startShare();
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        client.shutdown();
        super.onDestroy();
    }

    public final void startShare() {
        // isFile is false both for a missing path and for a folder; either case ends here without
        // contacting the service.
        if (!file.isFile()) {
            statusText.setText("\u6587\u4ef6\u4e0d\u5b58\u5728");
            detailText.setText("\u6587\u4ef6\u672a\u79bb\u5f00\u624b\u8868");
            return;
        }
        statusText.setText("\u6b63\u5728\u786e\u8ba4\u8d26\u53f7\u6743\u76ca\u2026");
        // The handler is given the file and a ReaderDescriptor named after it, so the steps after
        // the account answer have both.
        client.dispatch(new SessionAction(client, 1), new ResultHandler(this, file, new ReaderDescriptor(file.getName()), 3));
    }

    public final int dp(int value) {
        // Same rounding as the display settings screen: 144 dp at density 1.5 gives 216 + 0.5,
        // which truncates to 216 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }
}
