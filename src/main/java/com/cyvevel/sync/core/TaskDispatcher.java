/*
 * Carries out one of many small UI and background jobs, chosen by an integer taskId, and casts
 * target and payload to whatever types that case expects. Cases 4, 9 and 18 do blocking work and
 * turn any Throwable into a Failure. Each then posts a new TaskDispatcher with the follow-up id
 * (5, 10 or 19) to the main looper, the activity's UI thread or the service handler. The follow-up
 * cases read that outcome and update the screen or state; cases 5 and 19 first drop it if their
 * service is stopped. A taskId with no matching case does nothing.
 */
package com.cyvevel.sync.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevel.oww.store.StoreInstallActivity;
import com.cyvevel.oww.update.AppUpdateActivity;
import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.R;
import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.RecordingService;
import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.ScreenshotService;
import com.cyvevel.sync.ShareActivity;
import com.cyvevel.sync.SyncItemsActivity;
import com.cyvevel.sync.SyncNoteEditorActivity;
import com.cyvevel.sync.TransferActivity;
import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.cloud.CloudTransferService;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several posted tasks, selected by taskId, using target and payload.
 */
public final class TaskDispatcher implements Runnable {

    /**
     * Selects the case in run(); the types that target and payload are cast to depend on it, so a
     * mismatch fails with ClassCastException as soon as that case starts.
     */
    public final int taskId;
    /**
     * The object the task acts on in most cases; in cases 10, 24 and 25 it holds the result
     * instead, and in case 17 it holds a FlagState.
     */
    public final Object target;
    /**
     * Data for the case, such as a file, a JSON string, a drawable or a wrapped outcome; in cases
     * 10, 17, 24 and 25 it is the activity or service instead.
     */
    public final Object payload;

    /**
     * Only stores the three values; nothing is checked until run() casts them, so a wrong pairing
     * shows up only when the task runs.
     */
    public TaskDispatcher(int taskId, Object target, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                AppUpdateActivity activity = (AppUpdateActivity) this.target;
                File apkFile = (File) this.payload;

                // Stays null when the download returns normally; any exception is captured here
                // instead of escaping run(), including a NullPointerException when updateInfo is
                // null.
                Exception e = null;
                try {
                    UpdateInfo info = activity.updateInfo;

                    SyncCallback callback = new SyncCallback(0, activity);

                    // The download takes its URL, expected checksum and size from the update info
                    // and writes to apkFile, reporting through a SyncCallback bound to the
                    // activity with mode 0.
                    FileDownloader.download(info.url, info.checksum, info.size, apkFile, callback);
                } catch (Exception ex) {
                    e = ex;
                }

                // Posted on both paths, so UpdateResultRunnable receives either null or the
                // captured exception.
                activity.handler.post(new UpdateResultRunnable(activity, e, 1));
                break;
            }

            case 2: {
                ValueFunction callback = (ValueFunction) this.target;
                Object value = this.payload;

                // The raw payload is wrapped in a ResultValue before the callback sees it.
                ResultValue resultValue = new ResultValue(value);

                callback.invoke(resultValue);
                break;
            }

            case 3: {
                AuthResultCallback callback = (AuthResultCallback) this.target;
                Object result = this.payload;

                AuthActivity authActivity = callback.activity;

                String status;
                // Both branches end on the account screen. A Failure result says the server was
                // unreachable and local login credentials were cleared, and any other result shows
                // a plain signed-out message.
                if ((result instanceof Failure)) {
                    status = "服务器暂时不可达，本地登录凭据已清除。";
                } else {
                    status = "已安全退出账号。";
                }

                authActivity.showAccountScreen(status);
                break;
            }

            case 4:
                CloudTransferService cloudTransferService = (CloudTransferService) this.target;
                String requestJson = (String) this.payload;
                // The client is built and stored on the service as activeRequest before
                // runTransfer starts, so the field already points at it for the whole transfer.
                CloudHttpClient download = new CloudHttpClient(new DeferredValue(0, cloudTransferService));
                cloudTransferService.activeRequest = download;
                Object outcome;
                // Malformed request JSON throws inside this try as well, so it becomes a Failure
                // just like an error from the transfer itself.
                try {
                    outcome = cloudTransferService.runTransfer(new JSONObject(requestJson), download);
                } catch (Throwable th) {
                    outcome = new Failure(th);
                }
                Throwable error = ResultValue.exceptionOf(outcome);
                // Only HTTP errors have their detail logged, as a warning under the CloudDownload
                // tag; other failures go straight to the follow-up.
                if (error != null && (error instanceof HttpException)) {
                    HttpException cloudException = (HttpException) error;
                    Log.w("CloudDownload", cloudException.detail());
                }
                // The outcome goes to the main looper as task 5, which publishes the resulting
                // state.
                new Handler(Looper.getMainLooper()).post(new TaskDispatcher(5, cloudTransferService, outcome));
                return;
            case 5:
                CloudTransferService transferService = (CloudTransferService) this.target;
                Serializable transferResult = (Serializable) this.payload;
                // Once the service is stopped, the result is dropped and no state is published.
                if (transferService.stopped) {
                    return;
                }
                Throwable transferError = ResultValue.exceptionOf(transferResult);
                // On success the outcome is the saved path, and the completion state carries it.
                // On failure the path is null and the text comes from ErrorMessages.describe.
                if (transferError == null) {
                    String savedPath = (String) transferResult;
                    transferService.publishState(new TransferState(false, "传输完成", savedPath, null, 44));
                } else {
                    transferService.publishState(new TransferState(false, ErrorMessages.describe(transferError), null, null, 60));
                }
                return;
            case 9:
                MainActivity mainActivity = (MainActivity) this.target;
                File file = (File) this.payload;
                Object deleteResult;
                try {
                    MainActivity.deleteRecursive(file);
                    // Unit marks success, so the follow-up can tell it apart from a Failure.
                    deleteResult = Unit.INSTANCE;
                } catch (Throwable th) {
                    deleteResult = new Failure(th);
                }
                // Task 10 reads the outcome from target and the activity from payload, the reverse
                // of the order this case received, so the arguments must stay in this order.
                mainActivity.runOnUiThread(new TaskDispatcher(10, deleteResult, mainActivity));
                return;
            case 10:
                Object deleteOutcome = this.target;
                MainActivity resultActivity = (MainActivity) this.payload;
                // On success a completion toast is shown and the screen is closed through
                // onBackPressed.
                if (!(deleteOutcome instanceof Failure)) {
                    resultActivity.showToast("删除完成");
                    resultActivity.onBackPressed();
                }
                // Errors show the fixed prefix joined to the exception message, or to a fallback
                // text when the message is null.
                Throwable deleteError = ResultValue.exceptionOf(deleteOutcome);
                if (deleteError != null) {
                    String message = deleteError.getMessage();
                    if (message == null) {
                        message = "无法完成";
                    }
                    resultActivity.showToast("删除失败：".concat(message));
                    return;
                }
                return;
            case 13:
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                Throwable failure = (Throwable) this.payload;
                String errorText = failure.getMessage();
                // A Throwable with a null message gets the fixed fallback text instead of an empty
                // error.
                readerActivity.showPreviewError(errorText == null ? "无法读取此文件" : errorText);
                return;
            case 14:
                ReaderActivity imageActivity = (ReaderActivity) this.target;
                Drawable drawable = (Drawable) this.payload;
                // Builds the whole image screen in code and installs it with setContentView only
                // at the end, after every child is in place.
                final ZoomImageView zoomImageView = new ZoomImageView(imageActivity);
                zoomImageView.setImageDrawable(drawable);
                DocumentDescriptor readerDescriptor = imageActivity.descriptor;
                // descriptor must be set before this task runs; otherwise
                // throwUninitializedProperty is called, and throw null fails with a
                // NullPointerException if that call returns.
                if (readerDescriptor == null) {
                    Checks.throwUninitializedProperty("descriptor");
                    throw null;
                }
                zoomImageView.setContentDescription(readerDescriptor.title);
                zoomImageView.setBackgroundColor(Color.BLACK);
                // animation is assigned on every run: an Animatable drawable is started and
                // stored, and any other drawable stores null.
                Animatable animatable = null;
                if (drawable instanceof Animatable) {
                    animatable = (Animatable) drawable;
                    animatable.start();
                }
                imageActivity.animation = animatable;
                FrameLayout frameLayout = new FrameLayout(imageActivity);
                frameLayout.setBackgroundColor(Color.BLACK);
                frameLayout.addView(zoomImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                final FrameLayout topBar = imageActivity.addTopBar(frameLayout);
                final LinearLayout controls = new LinearLayout(imageActivity);
                controls.setOrientation(LinearLayout.HORIZONTAL);
                controls.setGravity(Gravity.CENTER);
                // Adds three 34 dp square buttons in a centred row: zoom out, reset and zoom in.
                // Each drives the same ZoomImageView through a ZoomAction with modes 1, 2 and 3,
                // and the second and third get a 3 dp start margin.
                controls.addView(imageActivity.createIconButton("−", "缩小", new ZoomAction(zoomImageView, 1)), new LinearLayout.LayoutParams(imageActivity.dp(34), imageActivity.dp(34)));
                TextView resetButton = imageActivity.createIconButton("↺", "重置图片", new ZoomAction(zoomImageView, 2));
                LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(imageActivity.dp(34), imageActivity.dp(34));
                resetParams.setMarginStart(imageActivity.dp(3));
                controls.addView(resetButton, resetParams);
                TextView zoomInButton = imageActivity.createIconButton("+", "放大", new ZoomAction(zoomImageView, 3));
                LinearLayout.LayoutParams zoomInParams = new LinearLayout.LayoutParams(imageActivity.dp(34), imageActivity.dp(34));
                zoomInParams.setMarginStart(imageActivity.dp(3));
                controls.addView(zoomInButton, zoomInParams);
                imageActivity.addBottomBar(frameLayout, controls);
                // The top bar and the control row become the activity's overlay views before
                // showOverlays runs.
                View[] views = {topBar, controls};
                // The pending hide callback is removed before the overlay list is replaced, so a
                // hide scheduled earlier does not fire on the new overlays.
                imageActivity.mainHandler.removeCallbacks(imageActivity.hideBarsRunnable);
                imageActivity.overlayViews = EmptyList.INSTANCE;
                imageActivity.overlayViews = ArrayUtils.toList(views);
                imageActivity.showOverlays();
                // Taps on the image go to ReaderClickListener with mode 1.
                zoomImageView.setOnClickListener(new ReaderClickListener(imageActivity, 1));
                imageActivity.setContentView(frameLayout);
                return;
            case 15:
                ReaderActivity textActivity = (ReaderActivity) this.target;
                String text = (String) this.payload;
                TextView textView = new TextView(textActivity);
                // The text passes through wrapLongLines first. It is shown at 14 sp, with 3 dp
                // extra spacing and a 1.08 multiplier, and can be selected and copied.
                textView.setText(ReaderActivity.wrapLongLines(text));
                textView.setTextSize(14.0f);
                textView.setTextColor(ReaderActivity.COLOR_TEXT_PRIMARY);
                textView.setLineSpacing(textActivity.dp(3), 1.08f);
                textView.setTextIsSelectable(true);
                textView.setPadding(textActivity.dp(4), textActivity.dp(8), textActivity.dp(4), textActivity.dp(18));
                textActivity.setContentLayout(textView, null);
                return;
            case 16:
                RecordingService recordingService = (RecordingService) this.target;
                MediaRecorder mediaRecorder = (MediaRecorder) this.payload;
                // Acts only if the recorder that reported is still the service's current one,
                // compared by reference; a recorder that has already been replaced is ignored.
                // Otherwise the user gets an interruption message and the service stops itself.
                if (recordingService.recorder == mediaRecorder) {
                    recordingService.notifyError("录音被系统中断，请检查麦克风和存储空间后重试");
                    recordingService.stopSelf();
                    return;
                }
                return;
            case 17:
                FlagState screenshotState = (FlagState) this.target;
                ScreenshotService screenshotService = (ScreenshotService) this.payload;
                // The flag is set before the service stops and the activity is launched.
                screenshotState.value = true;
                screenshotService.stopWithButtonDisabled();
                // FLAG_ACTIVITY_NEW_TASK is required because a Service, not an Activity, starts
                // this. SINGLE_TOP with CLEAR_TOP reuses an existing ScreenshotActivity instead of
                // stacking another.
                Intent intent = new Intent(screenshotService, ScreenshotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                screenshotService.startActivity(intent);
                return;
            case 18:
                ScreenshotService captureService = (ScreenshotService) this.target;
                final Bitmap bitmap = (Bitmap) this.payload;
                Object saveResult;
                try {
                    // Any Throwable from saving becomes a Failure, so execution always reaches the
                    // recycle below.
                    saveResult = Checks.saveScreenshot(bitmap);
                } catch (Throwable th) {
                    saveResult = new Failure(th);
                }
                // Recycled after the save attempt on both paths; the bitmap must not be read
                // afterwards.
                bitmap.recycle();
                // Task 19 receives the saved file or the Failure on the service's handler.
                captureService.handler.post(new TaskDispatcher(19, captureService, saveResult));
                return;
            case 19:
                ScreenshotService resultService = (ScreenshotService) this.target;
                Serializable saveOutcome = (Serializable) this.payload;
                // A stopped service ignores the result, so no message or media scan follows.
                if (resultService.stopped) {
                    return;
                }
                if (!(saveOutcome instanceof Failure)) {
                    final File savedFile = (File) saveOutcome;
                    // The saved PNG is handed to the media scanner so it is added to the media
                    // store; no completion callback is given.
                    MediaScannerConnection.scanFile(resultService, new String[]{savedFile.getAbsolutePath()}, new String[]{"image/png"}, null);
                    resultService.showMessage("已截图");
                }
                Throwable saveError = ResultValue.exceptionOf(saveOutcome);
                if (saveError != null) {
                    resultService.showMessage("截图保存失败，请检查存储");
                    return;
                }
                return;
            case 20:
                ShareActivity shareActivity = (ShareActivity) this.target;
                ActionCallback actionCallback = (ActionCallback) this.payload;
                // The callback runs only while the activity is alive, so it is skipped once the
                // screen is finishing or destroyed.
                if (shareActivity.isFinishing() || shareActivity.isDestroyed()) {
                    return;
                }
                actionCallback.invoke();
                return;
            case 23:
                StoreInstallActivity storeInstallActivity = (StoreInstallActivity) this.target;
                String errorDetail = (String) this.payload;
                // status, detail and button must all be initialized. A missing one stops the task
                // at its check, so any views after it keep their old text and the screen-on flag
                // stays set.
                TextView statusView = storeInstallActivity.status;
                if (statusView == null) {
                    Checks.throwUninitializedProperty("status");
                    throw null;
                }
                statusView.setText("安装失败");
                TextView detailView = storeInstallActivity.detail;
                if (detailView == null) {
                    Checks.throwUninitializedProperty("detail");
                    throw null;
                }
                detailView.setText(errorDetail);
                TextView buttonView = storeInstallActivity.button;
                if (buttonView == null) {
                    Checks.throwUninitializedProperty("button");
                    throw null;
                }
                buttonView.setText("返回");
                // After an install fails, the screen may turn off again.
                storeInstallActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            case 24:
                ResultValue result = (ResultValue) this.target;
                SyncItemsActivity syncItemsActivity = (SyncItemsActivity) this.payload;
                // The ResultValue holds either the parsed response JSON or a Failure.
                Object itemsResult = result.value;
                if (!(itemsResult instanceof Failure)) {
                    JSONObject response = (JSONObject) itemsResult;
                    int secondaryColor = SyncItemsActivity.SECONDARY_TEXT_COLOR;
                    // A missing items array is treated as empty, which leads to the empty hint
                    // below.
                    JSONArray itemsArray = response.optJSONArray("items");
                    if (itemsArray == null) {
                        itemsArray = new JSONArray();
                    }
                    JSONObject limits = response.optJSONObject("limits");
                    boolean membership = response.optBoolean("membership");
                    TextView itemsStatus = syncItemsActivity.status;
                    if (itemsStatus == null) {
                        Checks.throwUninitializedProperty("status");
                        throw null;
                    }
                    // Members see the per-item limit from limits.max_length, which defaults to
                    // 10000 when limits or the key is absent; for example, {"max_length": 5000}
                    // puts 5000 in the text. Free users see fixed quotas.
                    itemsStatus.setText(membership ? "会员 · 数量不限 · 单条最多 " + String.valueOf(limits != null ? limits.optInt("max_length", 10000) : 10000) + " 字" : "免费 · 清单 2 个 · 笔记 2 个 · 单条最多 100 字");
                    ViewGroup listView = syncItemsActivity.list;
                    if (listView == null) {
                        Checks.throwUninitializedProperty("list");
                        throw null;
                    }
                    // Old rows are cleared before rebuilding, so repeated results do not stack
                    // duplicates.
                    listView.removeAllViews();
                    if (itemsArray.length() == 0) {
                        ViewGroup emptyList = syncItemsActivity.list;
                        if (emptyList == null) {
                            Checks.throwUninitializedProperty("list");
                            throw null;
                        }
                        TextView emptyHint = new TextView(syncItemsActivity);
                        emptyHint.setText("暂无同步内容，点击上方按钮新建。");
                        emptyHint.setTextSize(11.0f);
                        emptyHint.setTextColor(secondaryColor);
                        emptyHint.setPadding(syncItemsActivity.dp(6), syncItemsActivity.dp(12), syncItemsActivity.dp(6), syncItemsActivity.dp(18));
                        emptyList.addView(emptyHint);
                    } else {
                        int length = itemsArray.length();
                        for (int position = 0; position < length; position++) {
                            // Entries that are not JSON objects give null and are skipped without
                            // a row.
                            JSONObject item = itemsArray.optJSONObject(position);
                            if (item != null) {
                                final long itemId = item.optLong("id");
                                // type defaults to note when missing; a blank title gets an
                                // untitled placeholder chosen by whether type is list.
                                String type = item.optString("type", "note");
                                String title = item.optString("title");
                                if (StringHelpers.isBlank(title)) {
                                    title = Checks.areEqual(type, "list") ? "未命名清单" : "未命名笔记";
                                }
                                final String content = item.optString("content");
                                final String updatedAt = item.optString("updated_at");
                                ViewGroup itemList = syncItemsActivity.list;
                                if (itemList == null) {
                                    Checks.throwUninitializedProperty("list");
                                    throw null;
                                }
                                LinearLayout row = new LinearLayout(syncItemsActivity);
                                row.setOrientation(LinearLayout.HORIZONTAL);
                                row.setGravity(Gravity.CENTER_VERTICAL);
                                row.setPadding(syncItemsActivity.dp(9), syncItemsActivity.dp(7), syncItemsActivity.dp(9), syncItemsActivity.dp(7));
                                int cardColor = SyncItemsActivity.CARD_COLOR;
                                GradientDrawable background = new GradientDrawable();
                                background.setColor(cardColor);
                                // The 5 dp radius is converted by hand and rounded: at density
                                // 2.75 that is 13.75 + 0.5 = 14.25, cast to 14 px.
                                background.setCornerRadius((int) (5.0f * syncItemsActivity.getResources().getDisplayMetrics().density + 0.5f));
                                row.setBackground(background);
                                ImageView icon = new ImageView(syncItemsActivity);
                                // Only type list gets the history icon and the list label; any
                                // other type, unknown ones included, is shown as a note.
                                icon.setImageResource(type.equals("list") ? R.drawable.ic_history : R.drawable.ic_document);
                                icon.setContentDescription(type.equals("list") ? "清单" : "笔记");
                                row.addView(icon, new LinearLayout.LayoutParams(syncItemsActivity.dp(27), syncItemsActivity.dp(27)));
                                LinearLayout textColumn = new LinearLayout(syncItemsActivity);
                                textColumn.setOrientation(LinearLayout.VERTICAL);
                                TextView titleView = new TextView(syncItemsActivity);
                                titleView.setText(title);
                                titleView.setTextSize(12.0f);
                                titleView.setTextColor(Color.WHITE);
                                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                                titleView.setMaxLines(1);
                                textColumn.addView(titleView);
                                TextView summaryView = new TextView(syncItemsActivity);
                                // Newlines in content become spaces and the result passes through
                                // StringHelpers.trim, so multi-line text fits the one-line
                                // summary.
                                summaryView.setText((type.equals("list") ? "清单" : "笔记") + " · " + StringHelpers.trim(content.replace("\n", " ")).toString());
                                summaryView.setTextSize(9.5f);
                                summaryView.setTextColor(secondaryColor);
                                summaryView.setMaxLines(1);
                                textColumn.addView(summaryView);
                                TextView timeView = new TextView(syncItemsActivity);
                                timeView.setText(updatedAt);
                                timeView.setTextSize(8.5f);
                                timeView.setTextColor(Color.rgb(130, 139, 154));
                                timeView.setMaxLines(1);
                                textColumn.addView(timeView);
                                // Width 0 with weight 1 lets the text column take the rest of the
                                // row beside the 27 dp icon.
                                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                columnParams.setMarginStart(syncItemsActivity.dp(9));
                                row.addView(textColumn, columnParams);
                                // The click handler gets type, id, title and content; the
                                // long-click handler gets only id and title.
                                row.setOnClickListener(new ItemClickListener(syncItemsActivity, type, itemId, title, content));
                                row.setOnLongClickListener(new ItemLongClickListener(syncItemsActivity, itemId, title));
                                itemList.addView(row, syncItemsActivity.itemLayoutParams(68, 0, 4));
                            }
                        }
                    }
                }
                // On failure only the status text changes. The list keeps its previous rows, since
                // removeAllViews runs only on success.
                Throwable itemsError = ResultValue.exceptionOf(itemsResult);
                if (itemsError != null) {
                    TextView errorStatus = syncItemsActivity.status;
                    if (errorStatus == null) {
                        Checks.throwUninitializedProperty("status");
                        throw null;
                    }
                    String message = itemsError.getMessage();
                    errorStatus.setText(message == null ? "同步失败" : message);
                    return;
                }
                return;
            case 25:
                ResultValue saveResultValue = (ResultValue) this.target;
                SyncNoteEditorActivity editorActivity = (SyncNoteEditorActivity) this.payload;
                Object savedValue = saveResultValue.value;
                // Success shows a saved-and-synced toast and closes the editor. Failure shows the
                // error message, or a fallback when it is null, and leaves the editor open.
                if (!(savedValue instanceof Failure)) {
                    Toast.makeText(editorActivity, "已保存并同步", Toast.LENGTH_SHORT).show();
                    editorActivity.finish();
                }
                Throwable saveFailure = ResultValue.exceptionOf(savedValue);
                if (saveFailure != null) {
                    String message = saveFailure.getMessage();
                    Toast.makeText(editorActivity, message == null ? "保存失败" : message, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 26:
                TransferActivity transferActivity = (TransferActivity) this.target;
                Token transferToken = (Token) this.payload;
                // A stale token leaves the pending state and
                // the retry time untouched. At 52,000 ms the retry time becomes 55,000 ms.
                if (transferActivity.pendingToken == transferToken) {
                    // Clearing the token makes a repeat of this task with the same token fail the
                    // identity check, so the retry time is set only once per token.
                    transferActivity.pendingToken = null;
                    transferActivity.retryAtMs = SystemClock.elapsedRealtime() + 3000;
                    return;
                }
                return;
        }
    }
}
