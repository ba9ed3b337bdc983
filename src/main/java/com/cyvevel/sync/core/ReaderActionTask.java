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

/**
 * Runs one reader action chosen by actionId. Action 0 hands failures back to the UI thread.
 */
public final class ReaderActionTask implements Runnable {
    public final ReaderActivity activity;
    public final int actionId;

    public ReaderActionTask(ReaderActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ReaderActivity a = activity;
        switch (actionId) {
            case 0:
                Object coroutineResult;
                // Any Throwable from loadDocument is captured as a result instead of propagating,
                // then shown on the UI thread.
                try { a.loadDocument(); coroutineResult = Unit.INSTANCE; } catch (Throwable t) { coroutineResult = new Failure(t); }
                Throwable err = ResultValue.exceptionOf(coroutineResult);
                if (err != null) a.runOnUiThread(new TaskDispatcher(13, a, err));
                break;
            case 1:
                a.showMediaPlayer(true); break;
            case 2:
                a.showMediaPlayer(false); break;
            // The start position comes from the in-memory savedPosition first, otherwise from the
            // stored "page:offset" preference.
            case 3: {
                TextPosition targetPos = null;
                if (a.isPlainText()) {
                    targetPos = a.savedPosition;
                    if (targetPos == null) {
                        String raw = ((SharedPreferences) a.prefsLazy.get()).getString((String) a.prefsKeyLazy.get(), null);
                        if (raw != null) {
                            // Exactly two parts are accepted, e.g. "3:120" gives page 3, offset
                            // 120. Other counts, non-numeric parts or negative values leave no
                            // target.
                            List<String> parts = StringHelpers.split(raw, new char[]{':'}, 0);
                            if (parts.size() == 2) {
                                Integer p = IntParsing.parseIntOrNull(parts.get(0));
                                if (p != null) {
                                    int page = p;
                                    Integer o = IntParsing.parseIntOrNull(parts.get(1));
                                    if (o != null) {
                                        targetPos = null;
                                        if (page >= 0 && o >= 0) targetPos = new TextPosition(page, o);
                                    }
                                }
                            }
                        }
                    }
                }
                // The resume prompt appears only for a stored position. An in-memory position
                // opens directly, and with no target the reader opens page 0 at offset 0.
                if (targetPos != null && a.savedPosition == null) {
                    LinearLayout container = new LinearLayout(a);
                    container.setOrientation(LinearLayout.VERTICAL);
                    TextView hint = new TextView(a);
                    // Pages are stored zero-based and shown one-based.
                    hint.setText("上次读到第 " + (targetPos.page + 1) + " 页");
                    hint.setTextSize(13.0f); hint.setTextColor(ReaderActivity.COLOR_TEXT_SECONDARY);
                    hint.setGravity(Gravity.CENTER); hint.setPadding(0, a.dp(12), 0, a.dp(12));
                    container.addView(hint);
                    // Both buttons use ActionTask action 9 and differ only in the position passed.
                    View fromStart = a.createButton("从头开始", false, new ActionTask(9, new TextPosition(0, 0), a));
                    container.addView(fromStart, ReaderActivity.createLayoutParams(a, -1, 44, 0, 8, 4));
                    View resume = a.createButton("从记忆位置开始", false, new ActionTask(9, targetPos, a));
                    container.addView(resume, ReaderActivity.createLayoutParams(a, -1, 44, 0, 8, 4));
                    a.setContentLayout(container, null);
                } else {
                    TextPosition pos = targetPos != null ? targetPos : new TextPosition(0, 0);
                    int page = pos.page;
                    // While a page is loading, this request is dropped, not queued.
                    if (!a.pageLoading) {
                        a.pageScrollPositions.put(page, pos.offset);
                        a.loadTextAt(page);
                    }
                }
                break;
            }
            case 4: {
                a.getClass();
                LinearLayout container = new LinearLayout(a);
                container.setOrientation(LinearLayout.VERTICAL); container.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView icon = new ImageView(a); icon.setImageResource(R.drawable.ic_document);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.setLayoutParams(ReaderActivity.createLayoutParams(a, a.dp(56), 56, 0, 0, 12));
                container.addView(icon);
                DocumentDescriptor descriptor = a.descriptor;
                // The descriptor must be set before this action runs. If it is not, an
                // uninitialized error is raised.
                if (descriptor == null) {
                    Checks.throwUninitializedProperty("descriptor");
                    throw null;
                }
                View title = a.createTitleText(descriptor.title);
                container.addView(title, ReaderActivity.createLayoutParams(a, -1, 0, 10, 0, 10));
                View hint = a.createHintText("此格式没有系统原生的可靠解析器。可交给已安装的专业阅读器、播放器或解压工具打开。");
                container.addView(hint, ReaderActivity.createLayoutParams(a, -1, 0, 6, 10, 2));
                View openExternal = a.createButton("使用其他应用打开", true, new ActivityCallback2(a, 2));
                container.addView(openExternal, ReaderActivity.createLayoutParams(a, -1, 44, 0, 20, 4));
                a.setContentLayout(container, null);
                break;
            }
            // Builds the PDF viewer: a zoomable image on a black canvas with a top bar and a page
            // footer, then renders page 0.
            case 5: {
                ZoomImageView imageView = new ZoomImageView(a);
                a.pageView = imageView; imageView.setContentDescription("PDF 页面");
                imageView.setBackgroundColor(Color.WHITE);
                FrameLayout canvas = new FrameLayout(a); canvas.setBackgroundColor(Color.BLACK);
                canvas.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                View topBar = a.addTopBar(canvas);
                LinearLayout footer = new LinearLayout(a);
                footer.setOrientation(LinearLayout.HORIZONTAL); footer.setGravity(Gravity.CENTER);
                TextView prev = a.createIconButton("‹", "上一页", new ActivityCallback2(a, 3));
                prev.setTextSize(17.0f);
                footer.addView(prev, new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
                TextView pageLabel = new TextView(a); a.pageLabel = pageLabel;
                pageLabel.setTextColor(ReaderActivity.COLOR_TEXT_PRIMARY); pageLabel.setTextSize(11.0f);
                pageLabel.setGravity(Gravity.CENTER); pageLabel.setBackground(a.createRoundedBackground(13.0f, ReaderActivity.COLOR_OVERLAY));
                pageLabel.setPadding(a.dp(4), 0, a.dp(4), 0);
                ViewGroup.MarginLayoutParams labelParams = new LinearLayout.LayoutParams(a.dp(52), a.dp(26));
                labelParams.setMarginStart(a.dp(2)); labelParams.setMarginEnd(a.dp(2));
                footer.addView(pageLabel, labelParams);
                TextView reset = a.createIconButton("↺", "重置页面", new ReaderPageAction(imageView, 0));
                reset.setTextSize(16.0f);
                footer.addView(reset, new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
                TextView next = a.createIconButton("›", "下一页", new ActivityCallback2(a, 4));
                next.setTextSize(17.0f);
                footer.addView(next, new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
                a.addBottomBar(canvas, footer);
                View[] vs = new View[2]; System.arraycopy(new View[]{topBar, footer}, 0, vs, 0, 2);
                // Any pending hide is cancelled before the control list is replaced, then
                // rescheduled so it acts on the new views.
                a.mainHandler.removeCallbacks(a.hideBarsRunnable); a.overlayViews = EmptyList.INSTANCE; a.overlayViews = ArrayUtils.toList(vs);
                a.scheduleHide();
                imageView.setOnClickListener(new ReaderClickListener(a, 0));
                a.setContentView(canvas); a.renderPdfPage(0);
                break;
            }
            case 6:
                a.showToast("页面渲染失败"); break;
            case 7:
                a.savePosition(); break;
            // Closes the PDF on the worker, after any render still queued there.
            case 8:
                if (a.pdfRenderer != null) a.pdfRenderer.close();
                break;
            // Any unlisted id hides the controls.
            default: a.setControlsVisible(false); break;
        }
    }
}
