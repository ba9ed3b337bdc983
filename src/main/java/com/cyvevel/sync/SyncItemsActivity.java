/*
 * Builds one scrolling column: a title, a status line, two create buttons, a container for item
 * rows and a back button. onResume calls reload, which shows a syncing text and queues a list
 * request on the SessionClient. The callback fills status and list later. The two create buttons
 * pass id 0 with empty title and content, which the editor treats as a new item. onDestroy shuts
 * the client down.
 */
package com.cyvevel.sync;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.ItemClickListener;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SettingsAction;
import com.cyvevel.sync.core.SyncItemsUiCallback;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.UiStyles;

/**
 * "同步清单与笔记": the signed-in account's lists and notes, read again on every resume. A row opens
 * the editor, a long press deletes it; the quotas are the server's.
 */
public final class SyncItemsActivity extends SwipeBackActivity {
    public static final int BACKGROUND_COLOR = Color.rgb(9, 10, 12);
    public static final int SECONDARY_TEXT_COLOR = Color.rgb(174, 181, 194);
    public static final int CARD_COLOR = Color.rgb(29, 32, 38);
    /**
     * Created in onCreate and shut down in onDestroy; reload needs it to be set.
     */
    public SessionClient auth;
    public TextView status;
    /**
     * Kept apart from the panel so the item rows always sit between the create buttons and the
     * back button.
     */
    public LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new SessionClient(this, 0);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        title.setText("\u540c\u6b65\u6e05\u5355\u4e0e\u7b14\u8bb0");
        title.setTextSize(15.0F);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        status = new TextView(this);
        status.setTextSize(10.5F);
        status.setTextColor(Color.rgb(111, 174, 255));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(6), 0, dp(8));
        panel.addView(status);
        panel.addView(button("\u65b0\u5efa\u6e05\u5355", true, new ItemClickListener(this, "list", 0L, "", "")));
        panel.addView(button("\u65b0\u5efa\u7b14\u8bb0", true, new ItemClickListener(this, "note", 0L, "", "")));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(6), 0, dp(6));
        panel.addView(list);
        // SettingsAction 3 is also the back action of the membership screen.
        panel.addView(button("\u8fd4\u56de", false, new ClickListener(11, new SettingsAction(this, 3, null))));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND_COLOR);
        scroll.addView(panel);
        setContentView(scroll);
        // The guide opens over the finished screen; the list still loads from onResume underneath
        // it.
        SwipeBackActivity.showGuideFor(this, SyncPage.ITEMS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume brings in changes saved in the editor when the user returns
        // here.
        reload();
    }

    @Override
    public void onDestroy() {
        auth.shutdown();
        super.onDestroy();
    }

    /** SyncItemsUiCallback 1 renders the answer through TaskDispatcher 24. */
    public final void reload() {
        // Set before the request is queued, so the syncing text stays until the callback replaces
        // it.
        status.setText("\u6b63\u5728\u540c\u6b65\u2026");
        SessionClient.enqueueRequest(auth, "list", 0L, new SyncItemsUiCallback(this, 1), 2);
    }

    public final TextView button(String text, boolean primary, View.OnClickListener listener) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12.5F);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setMinHeight(dp(40));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.rgb(53, 132, 247) : CARD_COLOR);
        background.setCornerRadius(dp(20));
        // A white ripple over the rounded background; with a null mask the ripple is clipped to
        // the background's shape.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), background, null));
        // The text also becomes the content description that bindBackLongPress reads, so only the
        // 返回 button gets the long press home.
        view.setContentDescription(text);
        view.setOnClickListener(listener);
        bindBackLongPress(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(6);
        view.setLayoutParams(params);
        return view;
    }

    public final LinearLayout.LayoutParams itemLayoutParams(int height, int topMargin, int bottomMargin) {
        // All three arguments are in dp; e.g. a height of 56 at density 2.0 gives 112 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(height));
        params.topMargin = dp(topMargin);
        params.bottomMargin = dp(bottomMargin);
        return params;
    }

    public final int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 6 dp at density 1.75 is
        // 10.5, which becomes 11 px rather than 10.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }
}
