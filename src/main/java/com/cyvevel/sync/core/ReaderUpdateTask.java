/*
 * Loads and applies text pages for ReaderActivity across two threads. A kind 2 task runs off the
 * UI thread, reads the requested page and posts a kind 0 or kind 1 task with the same timestamp
 * through runOnUiThread. That timestamp serves as a load generation: kinds 0 and 1 act only while
 * it still equals the activity's loadGeneration and the activity is neither finishing nor
 * destroyed, so a result from an older load is dropped. Kind 0 builds the page views on first use,
 * shows the text, restores the page's scroll offset and updates the label and buttons.
 */
package com.cyvevel.sync.core;

import android.view.Gravity;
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

    /**
     * payload is a page index for kind 2, a Pair of page and TextPage for kind 0 and a Throwable
     * for kind 1; run casts it to match, so a wrong payload throws ClassCastException.
     */
    public ReaderUpdateTask(long timestamp, ReaderActivity readerActivity, Serializable payload, int kind) {
        this.kind = kind;
        this.timestamp = timestamp;
        this.target = readerActivity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                long generation = this.timestamp;
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                LinkedHashMap scrollPositions = readerActivity.pageScrollPositions;
                Pair pageAndText = (Pair) this.payload;
                if (generation == readerActivity.loadGeneration && !readerActivity.isFinishing() && !readerActivity.isDestroyed()) {
                    int page = ((Number) pageAndText.first).intValue();
                    TextPage textPage = (TextPage) pageAndText.second;
                    // The old page's position is saved and its scroll offset recorded under the
                    // old currentPage before currentPage moves, so returning to that page later
                    // restores where the reader left it.
                    readerActivity.savePosition();
                    View view = readerActivity.scrollView;
                    if (view != null) {
                        scrollPositions.put(Integer.valueOf(readerActivity.currentPage), Integer.valueOf(view.getScrollY()));
                    }
                    readerActivity.pageLoading = false;
                    readerActivity.currentPage = page;
                    // The content view, page label and both buttons are created only for the first
                    // page shown; later pages reuse them.
                    if (readerActivity.contentView == null) {
                        TextView contentText = new TextView(readerActivity);
                        contentText.setTextSize(14.0f);
                        contentText.setTextColor(ReaderActivity.COLOR_TEXT_PRIMARY);
                        contentText.setLineSpacing(readerActivity.dp(3), 1.08f);
                        contentText.setTextIsSelectable(true);
                        contentText.setPadding(readerActivity.dp(4), readerActivity.dp(8), readerActivity.dp(4), readerActivity.dp(18));
                        readerActivity.contentView = contentText;
                        TextView pageLabel = new TextView(readerActivity);
                        pageLabel.setTextSize(11.0f);
                        pageLabel.setGravity(Gravity.CENTER);
                        pageLabel.setTextColor(ReaderActivity.COLOR_TEXT_SECONDARY);
                        pageLabel.setIncludeFontPadding(false);
                        readerActivity.pageLabel = pageLabel;
                        TextView prevButton = readerActivity.createIconButton(
                                "\u2039", "\u4e0a\u4e00\u9875", new ReaderAction(readerActivity, 6));
                        prevButton.setTextSize(18.0f);
                        readerActivity.prevButton = prevButton;
                        TextView nextButton = readerActivity.createIconButton(
                                "\u203a", "\u4e0b\u4e00\u9875", new ReaderAction(readerActivity, 7));
                        nextButton.setTextSize(18.0f);
                        readerActivity.nextButton = nextButton;
                        LinearLayout footer = new LinearLayout(readerActivity);
                        footer.setOrientation(LinearLayout.HORIZONTAL);
                        footer.setGravity(Gravity.CENTER);
                        footer.addView(readerActivity.prevButton, new LinearLayout.LayoutParams(readerActivity.dp(24), readerActivity.dp(24)));
                        footer.addView(readerActivity.pageLabel, new LinearLayout.LayoutParams(readerActivity.dp(64), readerActivity.dp(24)));
                        footer.addView(readerActivity.nextButton, new LinearLayout.LayoutParams(readerActivity.dp(24), readerActivity.dp(24)));
                        readerActivity.setContentLayout(readerActivity.contentView, footer);
                    }
                    // suppressSave stays true while the new text replaces the old one, and is
                    // cleared below only when the offset can be restored at once.
                    readerActivity.suppressSave = true;
                    TextView contentView = readerActivity.contentView;
                    if (contentView != null) {
                        contentView.setText(ReaderActivity.wrapLongLines(textPage.text));
                    }
                    ScrollView scrollView = readerActivity.scrollView;
                    if (scrollView != null) {
                        // The offset is applied now only if the view is laid out with no layout
                        // pending; otherwise a ScrollRestoreListener for this page is added as a
                        // layout-change listener. A page with no stored offset scrolls to 0.
                        if (scrollView.isLaidOut() && !scrollView.isLayoutRequested()) {
                            Integer offset = (Integer) scrollPositions.get(Integer.valueOf(page));
                            scrollView.scrollTo(0, offset != null ? offset.intValue() : 0);
                            readerActivity.suppressSave = false;
                            readerActivity.savePosition();
                        } else {
                            scrollView.addOnLayoutChangeListener(new ScrollRestoreListener(readerActivity, page));
                        }
                    }
                    TextView pageLabel = readerActivity.pageLabel;
                    if (pageLabel != null) {
                        // page is zero-based and the label one-based, so page 0 shows 1.
                        pageLabel.setText("\u7b2c " + (page + 1) + " \u9875");
                    }
                    TextView prevButton = readerActivity.prevButton;
                    if (prevButton != null) {
                        // Previous is enabled on every page after the first; next only when the
                        // TextPage reports a following page.
                        prevButton.setEnabled(page > 0);
                    }
                    TextView nextButton = readerActivity.nextButton;
                    if (nextButton != null) {
                        nextButton.setEnabled(textPage.hasNext);
                    }
                    TextView prevToDim = readerActivity.prevButton;
                    if (prevToDim != null) {
                        // Disabled buttons are also dimmed to 35 percent opacity.
                        prevToDim.setAlpha(page > 0 ? 1.0f : 0.35f);
                    }
                    TextView nextToDim = readerActivity.nextButton;
                    if (nextToDim != null) {
                        nextToDim.setAlpha(textPage.hasNext ? 1.0f : 0.35f);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                long failedGeneration = this.timestamp;
                ReaderActivity failedReader = (ReaderActivity) this.target;
                Throwable cause = (Throwable) this.payload;
                // The same generation and lifecycle check as kind 0, so an error from a superseded
                // load is not shown.
                if (failedGeneration == failedReader.loadGeneration && !failedReader.isFinishing() && !failedReader.isDestroyed()) {
                    failedReader.pageLoading = false;
                    String message = cause.getMessage();
                    // A fixed message is used when the exception carries none.
                    failedReader.showPreviewError(message == null ? "\u65e0\u6cd5\u8bfb\u53d6\u6b64\u6587\u4ef6" : message);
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
                    // Any Throwable becomes a kind 1 result, so each kind 2 run posts exactly one
                    // result task.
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
