package com.cyvevel.sync.core;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.ReaderActivity;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Applies a loaded reader page or a load error if the load is still the current one.
 */
public final class ReaderUpdateTask implements Runnable {

    /**
     * Kind 0 applies a loaded page, kind 1 a load failure, kind 2 loads a page.
     */
    public final int kind;
    public final long timestamp;
    public final Object target;
    public final Object payload;

    public ReaderUpdateTask(long timestamp, ReaderActivity readerActivity, Serializable serializable, int kind) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.target = readerActivity;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Object loaded = this.payload;
                long j = this.timestamp;
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                LinkedHashMap linkedHashMap = readerActivity.pageScrollPositions;
                Pair pair2 = (Pair) loaded;
                // Results from an older load (the generation has since changed) or for a finishing
                // or destroyed activity are dropped.
                if (j == readerActivity.loadGeneration && !readerActivity.isFinishing() && !readerActivity.isDestroyed()) {
                    int intValue = ((Number) pair2.first).intValue();
                    TextPage textPage = (TextPage) pair2.second;
                    readerActivity.savePosition();
                    View view = readerActivity.scrollView;
                    if (view != null) {
                        // Stored under the page being left, before currentPage changes below, so
                        // going back to it restores its offset.
                        linkedHashMap.put(Integer.valueOf(readerActivity.currentPage), Integer.valueOf(view.getScrollY()));
                    }
                    readerActivity.pageLoading = false;
                    readerActivity.currentPage = intValue;
                    // The page views are built once, on the first load that gets this far.
                    if (readerActivity.contentView == null) {
                        int i = 7;
                        TextView textView = new TextView(readerActivity);
                        textView.setTextSize(14.0f);
                        textView.setTextColor(ReaderActivity.COLOR_TEXT_PRIMARY);
                        textView.setLineSpacing(readerActivity.dp(3), 1.08f);
                        textView.setTextIsSelectable(true);
                        textView.setPadding(readerActivity.dp(4), readerActivity.dp(8), readerActivity.dp(4), readerActivity.dp(18));
                        readerActivity.contentView = textView;
                        TextView textView2 = new TextView(readerActivity);
                        textView2.setTextSize(11.0f);
                        // Gravity 17 is Gravity.CENTER.
                        textView2.setGravity(17);
                        textView2.setTextColor(ReaderActivity.COLOR_TEXT_SECONDARY);
                        textView2.setIncludeFontPadding(false);
                        readerActivity.pageLabel = textView2;
                        TextView createIconButton = readerActivity.createIconButton(
                                "\u2039", "\u4e0a\u4e00\u9875", new ActivityCallback2(readerActivity, 6));
                        createIconButton.setTextSize(18.0f);
                        readerActivity.prevButton = createIconButton;
                        TextView createIconButton2 = readerActivity.createIconButton(
                                "\u203a", "\u4e0b\u4e00\u9875", new ActivityCallback2(readerActivity, i));
                        createIconButton2.setTextSize(18.0f);
                        readerActivity.nextButton = createIconButton2;
                        LinearLayout linearLayout = new LinearLayout(readerActivity);
                        // Orientation 0 is LinearLayout.HORIZONTAL.
                        linearLayout.setOrientation(0);
                        linearLayout.setGravity(17);
                        linearLayout.addView(readerActivity.prevButton, new LinearLayout.LayoutParams(readerActivity.dp(24), readerActivity.dp(24)));
                        linearLayout.addView(readerActivity.pageLabel, new LinearLayout.LayoutParams(readerActivity.dp(64), readerActivity.dp(24)));
                        linearLayout.addView(readerActivity.nextButton, new LinearLayout.LayoutParams(readerActivity.dp(24), readerActivity.dp(24)));
                        TextView textView3 = readerActivity.contentView;
                        readerActivity.setContentLayout(textView3, linearLayout);
                    }
                    // Set before the text is replaced and cleared below only once the stored
                    // offset has been applied.
                    readerActivity.suppressSave = true;
                    TextView textView4 = readerActivity.contentView;
                    if (textView4 != null) {
                        textView4.setText(ReaderActivity.wrapLongLines(textPage.text));
                    }
                    ScrollView scrollView = readerActivity.scrollView;
                    if (scrollView != null) {
                        // Scrolling only works after layout; otherwise the restore is handed to a
                        // layout listener with the page index.
                        if (scrollView.isLaidOut() && !scrollView.isLayoutRequested()) {
                            Integer num = (Integer) linkedHashMap.get(Integer.valueOf(intValue));
                            // A page with no stored offset opens at the top.
                            scrollView.scrollTo(0, num != null ? num.intValue() : 0);
                            readerActivity.suppressSave = false;
                            readerActivity.savePosition();
                        } else {
                            scrollView.addOnLayoutChangeListener(new ScrollRestoreListener(readerActivity, intValue));
                        }
                    }
                    TextView textView5 = readerActivity.pageLabel;
                    if (textView5 != null) {
                        // The label is 1-based: page index 0 shows as 1.
                        textView5.setText("\u7b2c " + (intValue + 1) + " \u9875");
                    }
                    TextView textView6 = readerActivity.prevButton;
                    if (textView6 != null) {
                        // Previous needs an earlier page and next needs textPage.hasNext; disabled
                        // buttons are also dimmed to 0.35 alpha.
                        textView6.setEnabled(intValue > 0);
                    }
                    TextView textView7 = readerActivity.nextButton;
                    if (textView7 != null) {
                        textView7.setEnabled(textPage.hasNext);
                    }
                    TextView textView8 = readerActivity.prevButton;
                    if (textView8 != null) {
                        textView8.setAlpha(intValue > 0 ? 1.0f : 0.35f);
                    }
                    TextView textView9 = readerActivity.nextButton;
                    if (textView9 != null) {
                        textView9.setAlpha(textPage.hasNext ? 1.0f : 0.35f);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                Object failure = this.payload;
                long j2 = this.timestamp;
                ReaderActivity readerActivity2 = (ReaderActivity) this.target;
                Throwable th = (Throwable) failure;
                // The same stale-load check as for a loaded page; a null message is replaced by a
                // fixed fallback text.
                if (j2 == readerActivity2.loadGeneration && !readerActivity2.isFinishing() && !readerActivity2.isDestroyed()) {
                    readerActivity2.pageLoading = false;
                    String str = th.getMessage();
                    readerActivity2.showPreviewError(str == null ? "\u65e0\u6cd5\u8bfb\u53d6\u6b64\u6587\u4ef6" : str);
                    return;
                }
                return;
            // Kind 2 runs on the reader's worker: reads page payload and posts kind 0 or 1 with
            // the same generation.
            default: {
                ReaderActivity reader = (ReaderActivity) this.target;
                int page = (Integer) this.payload;
                ReaderUpdateTask result;
                try {
                    TextPage textPage = reader.readText(ReaderActivity.PAGE_CHARS, page);
                    result = new ReaderUpdateTask(this.timestamp, reader, new Pair(page, textPage), 0);
                } catch (Throwable error) {
                    result = new ReaderUpdateTask(this.timestamp, reader, error, 1);
                }
                reader.runOnUiThread(result);
            }
        }
    }
}
