/*
 * Base for the app's screens that adds several ways out and a one-time guide. dispatchTouchEvent
 * sees every touch before the views do. It tracks a swipe from the start point recorded at
 * ACTION_DOWN and calls onSwipeBack, which subclasses may override along with canSwipeBack.
 * showFirstUseGuide keeps at most one full-screen guide dialog in guideDialog, and onDestroy
 * dismisses it. bindBackLongPress and onKeyLongPress both lead to returnHome, which brings
 * MainActivity to the front and closes this screen.
 */
package com.cyvevel.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.DismissListener;
import com.cyvevel.sync.core.GuideClickListener;
import com.cyvevel.sync.core.ValueHolder;
import com.cyvevel.sync.core.SwipeBackLongClickListener;
import com.cyvevel.sync.core.SyncPage;

/**
 * Base of the app's screens: first-use guides, long press on a back button or the back key to go
 * home, and a swipe from the left edge to leave the screen.
 */
public abstract class SwipeBackActivity extends Activity {
    public static int stability;
    /**
     * Set just before the dialog is shown; while it is non-null, showFirstUseGuide returns true
     * without building a second dialog.
     */
    public Dialog guideDialog;
    /**
     * True only for a touch sequence that began in the left edge zone and has not yet triggered a
     * swipe back.
     */
    public boolean swipeTracking;
    public float swipeStartX;
    public float swipeStartY;

    public static void showGuideFor(SwipeBackActivity activity, SyncPage page) {
        // No retry is passed, so the guide only overlays the screen the caller already built, and
        // the return value is ignored.
        activity.showFirstUseGuide(page, null);
    }

    /**
     * Shows the page's guide until "我知道了" is pressed once; that press stores the seen flag under
     * the page name in "first_use_guides" and then runs retry. Returns true while the guide stands
     * in the way, so the caller stops and lets retry do the work.
     */
    public boolean showFirstUseGuide(SyncPage page, ActionCallback retry) {
        // The flag is keyed by page.name(), so each page has its own seen flag in that preferences
        // file.
        if (getSharedPreferences("first_use_guides", MODE_PRIVATE).getBoolean(page.name(), false)) {
            return false;
        }
        // A guide already on screen is not stacked with another.
        if (this.guideDialog != null) {
            return true;
        }
        float density = getResources().getDisplayMetrics().density;
        // The holder is filled with the dialog further down, so the button's listener, built
        // before the dialog exists, can still reach it.
        ValueHolder holder = new ValueHolder();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Paddings are given in dp and multiplied by density, then truncated; e.g. at density 1.5
        // the 22 dp top becomes 33 px.
        panel.setPadding((int) (18 * density), (int) (22 * density), (int) (18 * density), (int) (28 * density));
        TextView title = new TextView(this);
        title.setText(page.title);
        title.setTextSize(15.0F);
        title.setTextColor(Color.WHITE);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView description = new TextView(this);
        description.setText(page.description);
        description.setTextSize(12.0F);
        description.setTextColor(Color.rgb(174, 181, 194));
        description.setLineSpacing(2 * density, 1.05F);
        description.setPadding(0, (int) (10 * density), 0, (int) (14 * density));
        panel.addView(description);
        TextView button = new TextView(this);
        button.setText("\u6211\u77e5\u9053\u4e86");
        button.setTextSize(12.5F);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(53, 132, 247));
        background.setCornerRadius(20 * density);
        button.setBackground(background);
        button.setMinHeight((int) (44 * density));
        button.setOnClickListener(new GuideClickListener(this, page, holder, retry));
        panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 10, 12));
        scroll.addView(panel);
        // The full-screen theme makes the guide cover the whole screen instead of floating as a
        // small window.
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        holder.value = dialog;
        dialog.setContentView(scroll);
        dialog.setOnDismissListener(new DismissListener(1, new ActionTask(16, this, holder)));
        this.guideDialog = dialog;
        dialog.show();
        return true;
    }

    /**
     * Only back buttons ("返回", "返回主页", ...) get the long press; a card is known by its title,
     * its first child.
     */
    public final void bindBackLongPress(View view) {
        // An explicit content description wins; the first child's text is used only when there is
        // none.
        CharSequence label = view.getContentDescription();
        if (label == null && view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
            label = ((TextView) ((ViewGroup) view).getChildAt(0)).getText();
        }
        if (label != null && label.toString().startsWith("\u8fd4\u56de")) {
            view.setOnLongClickListener(new SwipeBackLongClickListener(this));
        }
    }

    public void returnHome() {
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and removes the
        // screens above it, delivering the return_home extra through onNewIntent instead of
        // creating another instance.
        startActivity(new Intent(this, MainActivity.class).putExtra("return_home", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Hook for subclasses; the default simply closes the screen.
     */
    public void onSwipeBack() {
        finish();
    }

    /**
     * Lets a subclass refuse the swipe for a given down event; the default always allows it.
     */
    public boolean canSwipeBack(MotionEvent event) {
        return true;
    }

    /**
     * A swipe starts within 24 dp of the left edge and leaves the screen once it has moved right
     * by a quarter of the width, more than it moved up or down. The views below then get a cancel
     * instead of a click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The edge test uses the down position only; e.g. at density 2.75 the zone is the
                // first 66 px.
                this.swipeTracking = event.getX() < 24 * getResources().getDisplayMetrics().density && canSwipeBack(event);
                this.swipeStartX = event.getX();
                this.swipeStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - this.swipeStartX;
                // The decor view's width sets the threshold: on a 400 px window the finger must
                // move right more than 100 px, and further right than it moved up or down.
                if (this.swipeTracking && dx > getWindow().getDecorView().getWidth() / 4.0F
                        && dx > Math.abs(event.getY() - this.swipeStartY)) {
                    this.swipeTracking = false;
                    // A copy turned into ACTION_CANCEL tells the views the gesture is over, so a
                    // button pressed at the edge does not fire; the copy is recycled after use.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    onSwipeBack();
                    // Returning true keeps the triggering event itself away from the views.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only the back key is taken here; other long presses fall through to Activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnHome();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The guide is dismissed so that it is not left attached to the window of a destroyed
        // activity.
        Dialog dialog = this.guideDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
