package com.cyvevel.oww.store;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.DispatchTask2;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.core.SettingsAction;
import com.cyvevel.sync.core.UiStyles;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An app the phone sent from the store as a transfer job (extras token and job): its APK is
 * received (DispatchTask2 17) and handed to the system installer (18); a failure shows why
 * (TaskDispatcher 23).
 */
public final class StoreInstallActivity extends SwipeBackActivity {
    public final ExecutorService worker = Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
    public TextView status;
    public TextView detail;
    public TextView button;
    public File apkFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long job = getIntent().getLongExtra("job", 0L);
        apkFile = new File(getExternalFilesDir(null), "store-" + job + ".apk");
        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        status = new TextView(this);
        status.setText("\u6b63\u5728\u63a5\u6536\u5e94\u7528");
        status.setTextSize(14.0F);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        panel.addView(status);
        detail = new TextView(this);
        detail.setText("\u8bf7\u4fdd\u6301\u624b\u8868\u4eae\u5c4f");
        detail.setTextSize(11.0F);
        detail.setTextColor(Color.rgb(174, 181, 194));
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, (int) (8 * density), 0, (int) (12 * density));
        panel.addView(detail);
        button = new TextView(this);
        button.setText("\u53d6\u6d88");
        button.setTextSize(12.5F);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight((int) (42 * density));
        button.setBackgroundColor(Color.rgb(29, 32, 38));
        button.setOnClickListener(new ClickListener(15, new SettingsAction(this, 3, null)));
        panel.addView(button);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        setContentView(scroll);
        // The screen stays on while the app is received; the outcome clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker.execute(new DispatchTask2(this, getIntent().getStringExtra("token"), Long.valueOf(job), 17));
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
