/*
 * Carries one piece of work for TransferActivity, ReaderActivity, MainActivity or
 * CloudDriveLoginActivity. The type field picks the branch that run takes, target is the screen
 * acted on, payload is the input or a finished result, and requestId is a session or generation
 * id, or a PDF page index for type 10. Branches that do work, such as rendering a page, reading
 * recent files or fetching a QR code, post their result back through runOnUiThread. Type 2 does
 * this by posting a new TransferTask of type 0 with the same requestId. The TransferActivity
 * branch and types 0, 1 and 6 first compare requestId with the screen's current session or
 * generation and drop stale results.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvevel.oww.store.StoreInstallActivity;
import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.TransferActivity;
import com.cyvevel.sync.cloud.CloudDriveLoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable shared by several screens; {@link #type} selects the work it performs.
 */
public final class TransferTask implements Runnable {
    /**
     * The handled codes are 0, 1, 2, 6, 7, 8 and 10, and any other value runs the TransferActivity
     * branch.
     */
    public final int type;
    public final Object target;
    public final Object payload;
    /**
     * Most branches compare it with the target's current session or generation. It is passed on
     * unchanged when results are posted back, and type 10 uses it as the page index.
     */
    public final int requestId;

    /**
     * The three constructors set the same four fields and differ only in parameter order. The
     * third, taking an int and then a CloudDriveLoginActivity, is the one type 2 uses to post its
     * result back.
     */
    public TransferTask(final Object target, final int requestId, final Object payload, final int type) {
        this.type = type;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
    }

    public TransferTask(final Object target, final Object payload, final int requestId, final int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.requestId = requestId;
    }

    public TransferTask(final int requestId, final CloudDriveLoginActivity target, final Object payload, final int type) {
        this.type = type;
        this.requestId = requestId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * In the TransferActivity branch, payload is either a Failure or a ValueTriple of
     * (SyncTransferState, Long job id, String socket URL), and any of the three may be null.
     */
    @Override
    public final void run() {
        try {
            switch (this.type) {
                default: {
                    final TransferActivity transferActivity = (TransferActivity) this.target;
                    final Object result = this.payload;
                    // Cleared before the session check, so a stale result still releases the
                    // running flag.
                    transferActivity.refreshRunning = false;
                    // A result from an older session is discarded. If the screen is still resumed
                    // and alive, a refresh is requested at once so the current session gets
                    // polled.
                    if (!TransferActivity.isCurrentSession(transferActivity, this.requestId)) {
                        if (transferActivity.resumed && !transferActivity.isFinishing() && !transferActivity.isDestroyed()) {
                            transferActivity.scheduleRefresh(0L);
                        }
                        return;
                    }
                    // Failure results skip straight to the exception check below.
                    if (!(result instanceof Failure)) {
                        final ValueTriple triple = (ValueTriple) result;
                        final SyncTransferState state = (SyncTransferState) triple.first;
                        final Long jobId = (Long) triple.second;
                        final String socketUrl = (String) triple.third;
                        // The push channel is opened at most once per activity, on the first
                        // result that carries a socket URL, and it is given this requestId.
                        if (socketUrl != null && transferActivity.socket == null) {
                            transferActivity.socket = PushChannel.open(socketUrl, new ChannelListener(this.requestId, 2, transferActivity), new TransferSocketCallback(transferActivity, 0));
                        }
                        // A job id takes precedence over the state, but only while the window has
                        // focus; without focus, the state below is handled instead. This path
                        // schedules no further refresh.
                        if (jobId != null && transferActivity.hasWindowFocus()) {
                            transferActivity.startActivity(new Intent(transferActivity, StoreInstallActivity.class).putExtra("token", transferActivity.pairCode).putExtra("job", jobId.longValue()));
                        }
                        else if (state != null) {
                            // The polling statuses reschedule at 600 ms and unknown statuses at
                            // 1800 ms. Failed, cancelled, expired, ready and a first completed
                            // result schedule nothing here.
                            final String status = state.status;
                            final long fileSize = state.fileSize;
                            final long bytesReceived = state.bytesReceived;
                            final int itemCount = state.itemCount;
                            final int completedItems = state.completedItems;
                            switch (status) {
                                case "pending": {
                                    transferActivity.statusText.setText("\u7b49\u5f85\u624b\u673a\u626b\u7801");
                                    transferActivity.scheduleRefresh(600L);
                                    break;
                                }
                                case "scanned": {
                                    transferActivity.qrImage.setVisibility(View.GONE);
                                    transferActivity.introText.setVisibility(View.GONE);
                                    transferActivity.statusText.setText("\u624b\u673a\u5df2\u626b\u7801");
                                    transferActivity.detailText.setText("\u8bf7\u5728\u624b\u673a\u7f51\u9875\u9009\u62e9\u8981\u53d1\u9001\u7684\u6587\u4ef6");
                                    transferActivity.scheduleRefresh(600L);
                                    break;
                                }
                                case "uploading": {
                                    transferActivity.qrImage.setVisibility(View.GONE);
                                    transferActivity.introText.setVisibility(View.GONE);
                                    // The clamps keep the count readable on odd data, so
                                    // completedItems -1 with itemCount 0 shows 0/1. The same
                                    // percent value drives the progress bar.
                                    transferActivity.statusText.setText("\u624b\u673a\u6b63\u5728\u4e0a\u4f20 " + Math.max(0, completedItems) + "/" + Math.max(1, itemCount) + " \u00b7 " + TransferActivity.percent(bytesReceived, fileSize) + "%");
                                    transferActivity.progress.setVisibility(View.VISIBLE);
                                    transferActivity.progress.setProgress(TransferActivity.percent(bytesReceived, fileSize));
                                    transferActivity.scheduleRefresh(600L);
                                    break;
                                }
                                case "downloading": {
                                    // The count is 1-based and names the item now being received,
                                    // so with 2 of 5 done it shows 3/5. Only itemCount is clamped
                                    // here.
                                    transferActivity.statusText.setText("\u6b63\u5728\u63a5\u6536 " + (completedItems + 1) + "/" + Math.max(1, itemCount));
                                    transferActivity.scheduleRefresh(600L);
                                    break;
                                }
                                case "failed":
                                case "cancelled": {
                                    // Marks the session completed and reveals completedActions,
                                    // and no refresh is scheduled on this path.
                                    transferActivity.completed = true;
                                    transferActivity.statusText.setText("\u4f20\u8f93\u5df2\u53d6\u6d88");
                                    transferActivity.qrImage.setVisibility(View.GONE);
                                    transferActivity.completedActions.setVisibility(View.VISIBLE);
                                    break;
                                }
                                case "expired": {
                                    transferActivity.completed = true;
                                    transferActivity.statusText.setText("\u4e8c\u7ef4\u7801\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u4f20\u8f93");
                                    transferActivity.qrImage.setVisibility(View.GONE);
                                    transferActivity.completedActions.setVisibility(View.VISIBLE);
                                    break;
                                }
                                case "completed": {
                                    // If completed is already set, the result only schedules
                                    // another poll in 2500 ms instead of calling showCompleted
                                    // again.
                                    if (transferActivity.completed) {
                                        transferActivity.scheduleRefresh(2500L);
                                        break;
                                    }
                                    transferActivity.showCompleted(completedItems);
                                    break;
                                }
                                case "ready": {
                                    // finished means the download has already started in this
                                    // activity, so later ready results fall through without
                                    // scheduling a refresh.
                                    if (transferActivity.finished) {
                                        break;
                                    }
                                    // Every character other than a letter, digit, dot, underscore,
                                    // parenthesis, square bracket, space or hyphen becomes an
                                    // underscore, so a/b:c.txt becomes a_b_c.txt. A blank result
                                    // falls back to sync-file.
                                    final String cleaned = Pattern.compile("[^\\p{L}\\p{N}._()\\[\\] -]").matcher(state.originalName).replaceAll("_");
                                    String safeName;
                                    if (StringHelpers.isBlank(cleaned)) {
                                        safeName = "sync-file";
                                    }
                                    else {
                                        safeName = cleaned;
                                    }
                                    final String fileName = StringHelpers.take(160, safeName);
                                    // Files go to a Sync folder inside the public Downloads
                                    // directory. mkdirs also returns false when the folder already
                                    // exists, and its result is not used.
                                    final File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sync");
                                    saveDir.mkdirs();
                                    File file = new File(saveDir, fileName);
                                    // Append " (n)" before the extension until the name is free
                                    int copy = 1;
                                    // baseName and extension are taken from the unchanged fileName
                                    // on every pass, so only the counter changes and suffixes
                                    // never nest. If report.pdf splits into report and pdf, the
                                    // tries are report (1).pdf, then report (2).pdf, and so on.
                                    while (file.exists()) {
                                        final String baseName = StringHelpers.substringBeforeLast(fileName, '.', fileName);
                                        final String extension = StringHelpers.substringAfterLast(fileName, '.', "");
                                        file = new File(saveDir, baseName + " (" + copy + ")" + (StringHelpers.isBlank(extension) ? "" : ".".concat(extension)));
                                        copy++;
                                    }
                                    // Set before the worker starts, so a ready result that arrives
                                    // meanwhile cannot start a second download.
                                    transferActivity.finished = true;
                                    // Keeps the screen on while the download runs.
                                    transferActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    transferActivity.qrImage.setVisibility(View.GONE);
                                    transferActivity.introText.setVisibility(View.GONE);
                                    transferActivity.progress.setVisibility(View.VISIBLE);
                                    transferActivity.statusText.setText("\u6b63\u5728\u4e0b\u8f7d\u5230\u624b\u8868 0%");
                                    // Records the folder that the chosen free name sits in.
                                    transferActivity.storageDir = file.getParentFile();
                                    // The download runs on the activity's worker as a
                                    // DispatchTask2 of type 12, given the chosen file and the
                                    // state.
                                    transferActivity.worker.execute(new DispatchTask2(transferActivity, file, state, 12));
                                    break;
                                }
                                default: {
                                    transferActivity.scheduleRefresh(1800L);
                                    break;
                                }
                            }
                        }
                        else {
                            // Neither a focused job nor a state came back, so the next poll waits
                            // 5000 ms.
                            transferActivity.scheduleRefresh(5000L);
                        }
                    }
                    // On a failure, the status shows the exception's message, or a fixed text when
                    // the message is null, and the refresh is retried after 1800 ms.
                    final Throwable exception = ResultValue.exceptionOf(result);
                    if (exception != null) {
                        final TextView statusText = transferActivity.statusText;
                        final String message = exception.getMessage();
                        String text;
                        if (message == null) {
                            text = "\u7b49\u5f85\u624b\u673a\u8fde\u63a5\u5931\u8d25";
                        }
                        else {
                            text = message;
                        }
                        statusText.setText(text);
                        transferActivity.scheduleRefresh(1800L);
                    }
                    // If refreshPending was set, it is cleared and scheduleRefresh(0) is called,
                    // in addition to any delayed refresh scheduled above.
                    if (transferActivity.refreshPending) {
                        transferActivity.refreshPending = false;
                        transferActivity.scheduleRefresh(0L);
                        return;
                    }
                    return;
                }
                case 10: {
                    final ReaderActivity readerActivity = (ReaderActivity) this.target;
                    final PdfRenderer pdfRenderer = (PdfRenderer) this.payload;
                    // For this type, requestId is the zero-based page index passed to openPage and
                    // payload is an open PdfRenderer.
                    final int pageIndex = this.requestId;
                    Object result;
                    try {
                        final PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
                        try {
                            // The width is twice the display width, kept between 720 and 2048
                            // pixels. A 1080-pixel display gives 2160, capped to 2048, and a
                            // 320-pixel display gives 640, raised to 720.
                            int width = Math.max(readerActivity.getResources().getDisplayMetrics().widthPixels * 2, 720);
                            if (width > 2048) {
                                width = 2048;
                            }
                            // The height keeps the page's aspect ratio using float math. A 612 by
                            // 792 page at width 2048 gives 2048 / 612 * 792 = 2650.35, truncated
                            // to 2650, and any result below 1 is raised to 1.
                            int height = (int) ((float) width / page.getWidth() * page.getHeight());
                            if (height < 1) {
                                height = 1;
                            }
                            // Cap the height and shrink the width in proportion
                            if (height > 4096) {
                                // For example, a 600 by 2000 page gives a height of 6826 at width
                                // 2048, so the width becomes 2048 * 4096 / 6826 = 1228 and the
                                // height 4096.
                                width = Math.max(1, (int) (width * 4096L / height));
                                height = 4096;
                            }
                            final Bitmap pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // result holds the bitmap before rendering, so a render failure
                            // replaces it with a Failure in the outer catch.
                            result = pageBitmap;
                            // Filled with white first, so areas the page does not paint show white
                            // rather than transparent.
                            pageBitmap.eraseColor(Color.WHITE);
                            page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                        catch (Throwable error) {
                            // The page is closed on both paths. On failure, the error is passed to
                            // closeFinally and then rethrown to the outer catch.
                            CloseUtils.closeFinally(page, error);
                            throw error;
                        }
                        CloseUtils.closeFinally(page, null);
                    }
                    catch (Throwable error) {
                        result = new Failure(error);
                    }
                    // A rendered bitmap goes to the UI thread as an ActivityTask of type 8, with
                    // the page index and renderer. A failure posts ReaderActionTask type 6
                    // instead.
                    if (!(result instanceof Failure)) {
                        final Bitmap bitmap = (Bitmap) result;
                        readerActivity.runOnUiThread(new com.cyvevel.sync.obf.ActivityTask(readerActivity, bitmap, pageIndex, pdfRenderer, 8));
                    }
                    if (ResultValue.exceptionOf(result) != null) {
                        readerActivity.runOnUiThread(new ReaderActionTask(readerActivity, 6));
                        return;
                    }
                    return;
                }
                case 8: {
                    final MainActivity mainActivity = (MainActivity) this.target;
                    final SortMode sortMode = (SortMode) this.payload;
                    // A missing preference becomes an empty string, which the JSONArray
                    // constructor rejects with a JSONException, so the list stays empty.
                    final String stored = mainActivity.getSharedPreferences("file_manager_privacy", Context.MODE_PRIVATE).getString("recent_opened_files", null);
                    String jsonString;
                    if (stored == null) {
                        jsonString = "";
                    }
                    else {
                        jsonString = stored;
                    }
                    final ArrayList<Pair> list = new ArrayList<Pair>();
                    try {
                        final JSONArray jsonArray = new JSONArray(jsonString);
                        for (int length = jsonArray.length(), i = 0; i < length; ++i) {
                            // Entries that are not objects are skipped. A missing path gives an
                            // empty path that is not a file, and a missing openedAt reads as 0.
                            final JSONObject item = jsonArray.optJSONObject(i);
                            if (item != null) {
                                final File file = new File(item.optString("path"));
                                // Only entries that still exist as regular files and pass
                                // StorageUtils.isPublicStorage are kept.
                                if (file.isFile() && StorageUtils.isPublicStorage(file)) {
                                    final Long openedAt = item.optLong("openedAt");
                                    list.add(new Pair(openedAt, file));
                                }
                            }
                        }
                    }
                    catch (Throwable ignored) {
                        // Unreadable history keeps the entries read so far
                    }
                    // Entries are first ordered by the Pair comparator and reduced to their files.
                    // They are then ordered again by MainActivity.sortFiles, using the chosen
                    // sortMode and fileInfoCache.
                    final Iterable sorted = CollectionUtils.sortedWith(list, new FileComparator(7));
                    final ArrayList<File> files = new ArrayList<File>(CollectionUtils.collectionSizeOrDefault(sorted));
                    for (final Pair entry : (Iterable<Pair>) sorted) {
                        files.add((File) entry.second);
                    }
                    final ArrayList ordered = MainActivity.sortFiles(files, sortMode, mainActivity.fileInfoCache);
                    // The list is posted to the UI thread as MainActivityTask type 1, with
                    // requestId unchanged.
                    mainActivity.runOnUiThread(new MainActivityTask(requestId, mainActivity, ordered, 1));
                    return;
                }
                case 7: {
                    final MainActivity mainActivity = (MainActivity) this.target;
                    final List files = (List) this.payload;
                    // Type 7 only forwards requestId and the payload list to loadEntries.
                    mainActivity.loadEntries(requestId, files);
                    return;
                }
                case 6: {
                    final MainActivity mainActivity = (MainActivity) this.target;
                    final File directory = (File) this.payload;
                    final Integer activeRequestId = mainActivity.activeRequestId;
                    // The loading message appears only if this request is both the active request
                    // and the current load generation, and the screen shows a directory.
                    // activeRequestId is unboxed, so the comparison is by value, and a null skips
                    // the message first.
                    if (activeRequestId != null && activeRequestId == requestId && requestId == mainActivity.loadGeneration && mainActivity.pageState == MainScreen.DIRECTORY) {
                        final String path = directory.getPath();
                        mainActivity.showLoading("\u6b63\u5728\u8bfb\u53d6\u76ee\u5f55", path, "\u8fd4\u56de");
                    }
                    return;
                }
                case 2: {
                    final CloudDriveLoginActivity activity = (CloudDriveLoginActivity) this.target;
                    final QrLoginClient qrLoginClient = (QrLoginClient) this.payload;
                    Object result;
                    try {
                        // The QR request and the bitmap decode both run here, and either one
                        // failing yields a Failure instead of the (QrCodeData, Bitmap) pair.
                        final QrCodeData qrCode = qrLoginClient.requestQrCode();
                        final Bitmap bitmap = CloudDriveLoginActivity.decodeQrBitmap(qrCode);
                        result = new Pair(qrCode, bitmap);
                    }
                    catch (Throwable error) {
                        result = new Failure(error);
                    }
                    // The result comes back as type 0 with the same requestId, so case 0 can drop
                    // it if a newer login has started.
                    activity.runOnUiThread(new TransferTask(requestId, activity, result, 0));
                    return;
                }
                case 1: {
                    final CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.target;
                    final Object result = this.payload;
                    // Results from an older login generation, or for a finishing or destroyed
                    // activity, are ignored before any state changes.
                    if (requestId != cloudDriveLoginActivity.loginGeneration || cloudDriveLoginActivity.isFinishing() || cloudDriveLoginActivity.isDestroyed()) {
                        return;
                    }
                    // pollFuture and refreshBlocked are both cleared, whether validation succeeded
                    // or failed.
                    cloudDriveLoginActivity.pollFuture = null;
                    cloudDriveLoginActivity.refreshBlocked = false;
                    final Throwable error = ResultValue.exceptionOf(result);
                    if (error == null) {
                        // On success, the activity returns RESULT_OK with the provider's enum name
                        // under the provider extra, then finishes.
                        cloudDriveLoginActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("provider", cloudDriveLoginActivity.provider.name()));
                        cloudDriveLoginActivity.finish();
                        return;
                    }
                    final String name = cloudDriveLoginActivity.provider.name();
                    final String simpleName = error.getClass().getSimpleName();
                    final HttpException ex;
                    String detail;
                    // detail is read only from an HttpException, so any other error logs an empty
                    // detail.
                    if (error instanceof HttpException) {
                        ex = (HttpException) error;
                    }
                    else {
                        ex = null;
                    }
                    if (ex != null) {
                        detail = ex.detail();
                    }
                    else {
                        detail = null;
                    }
                    String detailText;
                    if (detail == null) {
                        detailText = "";
                    }
                    else {
                        detailText = detail;
                    }
                    // Only the provider name, exception class and HTTP detail are logged. The user
                    // sees ErrorMessages.describe's text instead.
                    Log.w("CloudQrLogin", name + " validate " + simpleName + " " + detailText);
                    cloudDriveLoginActivity.getStatusView().setText(ErrorMessages.describe(error));
                    return;
                }
                case 0: {
                    final CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.target;
                    final Object result = this.payload;
                    if (requestId != cloudDriveLoginActivity.loginGeneration || cloudDriveLoginActivity.isFinishing() || cloudDriveLoginActivity.isDestroyed()) {
                        return;
                    }
                    // Only pollFuture is cleared here; unlike type 1, refreshBlocked is left as it
                    // is.
                    cloudDriveLoginActivity.pollFuture = null;
                    final Throwable error = ResultValue.exceptionOf(result);
                    if (error == null) {
                        final Pair entry = (Pair) result;
                        final QrCodeData qrCode = (QrCodeData) entry.first;
                        final Bitmap bitmap = (Bitmap) entry.second;
                        // The QR data is kept as currentQrCode, and its bitmap is shown along with
                        // a prompt naming the provider's displayName.
                        cloudDriveLoginActivity.currentQrCode = qrCode;
                        cloudDriveLoginActivity.qrView.setImageBitmap(bitmap);
                        cloudDriveLoginActivity.qrView.setVisibility(View.VISIBLE);
                        cloudDriveLoginActivity.getStatusView().setText("\u8bf7\u7528" + cloudDriveLoginActivity.provider.displayName + " App \u626b\u7801\u786e\u8ba4");
                        // The refresh task is posted after 1500 ms only while the activity is
                        // resumed; otherwise no refresh is posted here.
                        if (cloudDriveLoginActivity.resumed) {
                            cloudDriveLoginActivity.handler.postDelayed(cloudDriveLoginActivity.refreshTask, 1500L);
                        }
                        return;
                    }
                    // On failure, the QR view is left unchanged and only the status text changes,
                    // to ErrorMessages.describe's text.
                    cloudDriveLoginActivity.getStatusView().setText(ErrorMessages.describe(error));
                    return;
                }
            }
        }
        catch (Throwable thrown) {
            // Every throwable from any branch, checked or not, leaves run unchanged, even though
            // Runnable.run cannot declare checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased and T is inferred as RuntimeException at the call site, so the
        // original throwable is rethrown as it is.
        throw (T) thrown;
    }
}
