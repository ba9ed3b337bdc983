/*
 * Runs one ReaderActivity action picked by actionId. The actions are loading the document,
 * toggling the media player, restoring a text reading position, building the unsupported-format or
 * PDF viewer screens, showing a render error, saving the position, closing the PDF renderer and
 * hiding controls. The task keeps no state of its own: each case reads and writes the activity's
 * fields and hands built views to it.
 */
package com.cyvevel.sync.core;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.R;
import com.cyvevel.sync.ReaderActivity;

import java.util.List;

public final class ReaderActionTask implements Runnable {
    public final ReaderActivity activity;
    public final int actionId;

    public ReaderActionTask(ReaderActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0:
                Object result;
                // Any Throwable from loadDocument is captured as a Failure instead of propagating;
                // a non-null exception is forwarded to the UI thread as a TaskDispatcher of kind
                // 13.
                try { activity.loadDocument(); result = Unit.INSTANCE; } catch (Throwable t) { result = new Failure(t); }
                Throwable err = ResultValue.exceptionOf(result);
                if (err != null) activity.runOnUiThread(new TaskDispatcher(13, activity, err));
                break;
            case 1:
                activity.showMediaPlayer(true); break;
            case 2:
                activity.showMediaPlayer(false); break;
            // For plain text an in-memory savedPosition wins; otherwise the preference stored
            // under prefsKeyLazy is parsed as "page:offset".
            case 3: {
                TextPosition targetPos = null;
                if (activity.isPlainText()) {
                    targetPos = activity.savedPosition;
                    if (targetPos == null) {
                        String raw = ((SharedPreferences) activity.prefsLazy.get()).getString((String) activity.prefsKeyLazy.get(), null);
                        if (raw != null) {
                            // Example: "4:120" gives TextPosition(4, 120), while "4", "a:1" or
                            // "-1:0" leave targetPos null, so reading starts at page 0, offset 0,
                            // as it also does for non-plain-text documents.
                            List<String> parts = StringHelpers.split(raw, new char[]{':'}, 0);
                            if (parts.size() == 2) {
                                Integer parsedPage = IntParsing.parseIntOrNull(parts.get(0));
                                if (parsedPage != null) {
                                    int page = parsedPage;
                                    Integer offset = IntParsing.parseIntOrNull(parts.get(1));
                                    if (offset != null) {
                                        targetPos = null;
                                        if (page >= 0 && offset >= 0) targetPos = new TextPosition(page, offset);
                                    }
                                }
                            }
                        }
                    }
                }
                // The choice screen appears only when the position came from preferences rather
                // than savedPosition. Its hint shows the page one-based, so stored page 4 reads as
                // 5. Both buttons run ActionTask kind 9, with page 0, offset 0 or the stored
                // position.
                if (targetPos != null && activity.savedPosition == null) {
                    LinearLayout container = new LinearLayout(activity);
                    container.setOrientation(LinearLayout.VERTICAL);
                    TextView hint = new TextView(activity);
                    hint.setText("上次读到第 " + (targetPos.page + 1) + " 页");
                    hint.setTextSize(13.0f); hint.setTextColor(ReaderActivity.COLOR_TEXT_SECONDARY);
                    hint.setGravity(Gravity.CENTER); hint.setPadding(0, activity.dp(12), 0, activity.dp(12));
                    container.addView(hint);
                    View fromStart = activity.createButton("从头开始", false, new ActionTask(9, new TextPosition(0, 0), activity));
                    container.addView(fromStart, ReaderActivity.createLayoutParams(activity, ViewGroup.LayoutParams.MATCH_PARENT, 44, 0, 8, 4));
                    View resume = activity.createButton("从记忆位置开始", false, new ActionTask(9, targetPos, activity));
                    container.addView(resume, ReaderActivity.createLayoutParams(activity, ViewGroup.LayoutParams.MATCH_PARENT, 44, 0, 8, 4));
                    activity.setContentLayout(container, null);
                } else {
                    TextPosition pos = targetPos != null ? targetPos : new TextPosition(0, 0);
                    int page = pos.page;
                    // While a page load is running nothing is requested; otherwise the offset is
                    // recorded for that page before loadTextAt is called.
                    if (!activity.pageLoading) {
                        activity.pageScrollPositions.put(page, pos.offset);
                        activity.loadTextAt(page);
                    }
                }
                break;
            }
            // Builds the screen for a format with no built-in parser: an icon, the document title,
            // a hint and a button that runs ReaderAction 2 to open another app.
            case 4: {
                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL); container.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView icon = new ImageView(activity); icon.setImageResource(R.drawable.ic_document);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setLayoutParams(ReaderActivity.createLayoutParams(activity, activity.dp(56), 56, 0, 0, 12));
                container.addView(icon);
                DocumentDescriptor descriptor = activity.descriptor;
                // descriptor must be set before this case runs; if it is not, an
                // uninitialized-property error is thrown and no screen is built.
                if (descriptor == null) {
                    Checks.throwUninitializedProperty("descriptor");
                    throw null;
                }
                View title = activity.createTitleText(descriptor.title);
                container.addView(title, ReaderActivity.createLayoutParams(activity, ViewGroup.LayoutParams.MATCH_PARENT, 0, 10, 0, 10));
                View hint = activity.createHintText("此格式没有系统原生的可靠解析器。可交给已安装的专业阅读器、播放器或解压工具打开。");
                container.addView(hint, ReaderActivity.createLayoutParams(activity, ViewGroup.LayoutParams.MATCH_PARENT, 0, 6, 10, 2));
                View openExternal = activity.createButton("使用其他应用打开", true, new ReaderAction(activity, 2));
                container.addView(openExternal, ReaderActivity.createLayoutParams(activity, ViewGroup.LayoutParams.MATCH_PARENT, 44, 0, 20, 4));
                activity.setContentLayout(container, null);
                break;
            }
            // Builds the PDF viewer: a zoomable white page on a black canvas, a top bar, and a
            // footer with previous, page label, zoom reset and next controls, each 26 dp high.
            case 5: {
                ZoomImageView imageView = new ZoomImageView(activity);
                activity.pageView = imageView; imageView.setContentDescription("PDF 页面");
                imageView.setBackgroundColor(Color.WHITE);
                FrameLayout canvas = new FrameLayout(activity); canvas.setBackgroundColor(Color.BLACK);
                canvas.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                View topBar = activity.addTopBar(canvas);
                LinearLayout footer = new LinearLayout(activity);
                footer.setOrientation(LinearLayout.HORIZONTAL); footer.setGravity(Gravity.CENTER);
                TextView prev = activity.createIconButton("‹", "上一页", new ReaderAction(activity, 3));
                prev.setTextSize(17.0f);
                footer.addView(prev, new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
                TextView pageLabel = new TextView(activity); activity.pageLabel = pageLabel;
                pageLabel.setTextColor(ReaderActivity.COLOR_TEXT_PRIMARY); pageLabel.setTextSize(11.0f);
                pageLabel.setGravity(Gravity.CENTER); pageLabel.setBackground(activity.createRoundedBackground(13.0f, ReaderActivity.COLOR_OVERLAY));
                pageLabel.setPadding(activity.dp(4), 0, activity.dp(4), 0);
                ViewGroup.MarginLayoutParams labelParams = new LinearLayout.LayoutParams(activity.dp(52), activity.dp(26));
                labelParams.setMarginStart(activity.dp(2)); labelParams.setMarginEnd(activity.dp(2));
                footer.addView(pageLabel, labelParams);
                TextView reset = activity.createIconButton("↺", "重置页面", new ZoomAction(imageView, 0));
                reset.setTextSize(16.0f);
                footer.addView(reset, new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
                TextView next = activity.createIconButton("›", "下一页", new ReaderAction(activity, 4));
                next.setTextSize(17.0f);
                footer.addView(next, new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
                activity.addBottomBar(canvas, footer);
                View[] overlays = {topBar, footer};
                // The top bar and footer become the overlay set; a queued hideBarsRunnable is
                // cancelled before scheduleHide runs for the new set.
                activity.mainHandler.removeCallbacks(activity.hideBarsRunnable); activity.overlayViews = ArrayUtils.toList(overlays);
                activity.scheduleHide();
                // Tapping the page runs ReaderClickListener 0; the canvas is made the content view
                // before page 0 is rendered into pageView.
                imageView.setOnClickListener(new ReaderClickListener(activity, 0));
                activity.setContentView(canvas); activity.renderPdfPage(0);
                break;
            }
            case 6:
                activity.showToast("页面渲染失败"); break;
            case 7:
                activity.savePosition(); break;
            // Closes the PDF on the worker, after any render still queued there.
            case 8:
                if (activity.pdfRenderer != null) activity.pdfRenderer.close();
                break;
            // Any id above 8 or below 0 only hides the controls.
            default: activity.setControlsVisible(false); break;
        }
    }
}
