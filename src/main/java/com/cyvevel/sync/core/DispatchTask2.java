/*
 * One Runnable class covers many background and main-thread steps, chosen by kind, and each case
 * casts the three captured values to the types it expects. Worker kinds (1, 2, 12, 13, 15, 17) do
 * blocking network or file work, turn any Throwable into a Failure and post the outcome to the
 * main thread through a Handler or runOnUiThread. There another kind (14, 16, 18), a
 * TaskDispatcher or a TransferTask applies it to the screen. The main-thread kinds first check
 * that their activity is still alive, and kind 14 also checks its session number, before touching
 * views. saveTo and copy are the shared download path: saveTo opens the GET and checks the status,
 * and copy streams the body, reports progress and closes both streams.
 */
package com.cyvevel.sync.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.cyvevel.oww.store.StoreInstallActivity;
import com.cyvevel.sync.TransferActivity;
import com.cyvevel.sync.auth.AuthActivity;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumMap;

import org.json.JSONObject;

/**
 * Runnables with three captured values, picked by kind: 0 hands AuthActivity the sibling apps'
 * answer to a one-tap ticket, 1 runs an account action on the client's
 * executor and posts its outcome, 2 signs out, 3 hands a membership answer to its callback;
 * 12 to 16 are TransferActivity's (download, pairing, poll) and 17, 18 StoreInstallActivity's.
 */
public final class DispatchTask2 implements Runnable {
    /**
     * What these three hold depends on kind, and each case casts them, so a value of the wrong
     * type for its kind throws ClassCastException inside run.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * A kind the switch does not list (4 to 11, or any other number) makes run return without
     * doing anything.
     */
    public final int kind;

    public DispatchTask2(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // AuthActivity: the sibling apps' providers were offered the one-tap ticket (AuthTask
                // 0). One accepted: the ticket is polled until it signs in; none: their link screens
                // are tried.
                AuthActivity activity = (AuthActivity) this.first;
                String ticket = (String) this.second;
                // The answer is dropped when the activity is closing or a newer ticket has
                // replaced this one, so a stale answer cannot start a poll.
                if (activity.isFinishing() || !Checks.areEqual(activity.pendingTicket, ticket)) {
                    return;
                }
                // third is the flag that records whether a provider accepted the ticket.
                if (((FlagState) this.third).value) {
                    ValueHolder poll = new ValueHolder();
                    // The holder is filled with the task before invoke, so anything that reads
                    // poll during or after invoke finds this same task.
                    ActionCallback task = new ActionTask2(activity, ticket, poll, 1);
                    poll.value = task;
                    task.invoke();
                } else {
                    activity.launchNextTicketApp();
                }
                return;
            }
            case 1: {
                ActionCallback action = (ActionCallback) this.first;
                SessionClient client = (SessionClient) this.second;
                Object value;
                try {
                    value = action.invoke();
                } catch (Throwable thrown) {
                    value = new Failure(thrown);
                }
                ((Handler) client.state).post(new TaskDispatcher(2, this.third, value));
                return;
            }
            case 2: {
                SessionClient client = (SessionClient) this.first;
                AccountSession session = (AccountSession) this.second;
                Object value;
                try {
                    ((AttestationHelper) client.api).request(9, new JSONObject().put("refresh_token", session.refreshToken));
                    value = Unit.INSTANCE;
                } catch (Throwable thrown) {
                    value = new Failure(thrown);
                }
                // The local session goes whether or not the backend heard of it.
                ((SessionStore) client.store).clearSession();
                ((Handler) client.state).post(new TaskDispatcher(2, this.third, value));
                return;
            }
            case 3:
                ((JsonCallback) this.first).onResponse((JSONObject) this.second, (ApiException) this.third);
                return;
            case 12: {
                // TransferActivity: one ready file into Download/Sync, then the service hears that it
                // arrived (or that it failed); case 16 shows the outcome.
                TransferActivity activity = (TransferActivity) this.first;
                File file = (File) this.second;
                SyncTransferState state = (SyncTransferState) this.third;
                Object outcome;
                try {
                    // saveTo returns the number of bytes written, and SyncCallback 12 hears the
                    // progress. For example, with fileSize 1000 a body that stops at 900 bytes
                    // fails the check below.
                    long done = saveTo(state.downloadUrl, file, new SyncCallback(12, activity), state.fileSize);
                    if (done != state.fileSize) {
                        throw new IOException("\u6587\u4ef6\u4e0d\u5b8c\u6574");
                    }
                    // "received" is sent only after the size matched, and it is tied to the job by
                    // the current pairing code.
                    activity.api.postJson("transfer", TRANSFER_URL, new JSONObject().put("action", "received").put("token", activity.pairCode));
                    outcome = file;
                } catch (Throwable thrown) {
                    // The partial file is removed so that no truncated copy stays behind.
                    file.delete();
                    outcome = new Failure(thrown);
                    try {
                        activity.api.postJson("transfer", TRANSFER_URL, new JSONObject().put("action", "failed").put("token", activity.pairCode));
                    } catch (Throwable ignored) {
                        // The watch shows the failure whether or not the service heard of it.
                    }
                }
                // outcome is either the File or a Failure; case 16 receives it on the main
                // handler.
                activity.mainHandler.post(new DispatchTask2(activity, outcome, null, 16));
                return;
            }
            case 13: {
                // TransferActivity: a new pairing code and its QR, drawn off the UI thread; case 14
                // shows it.
                TransferActivity activity = (TransferActivity) this.first;
                Object result;
                try {
                    JSONObject pairing = activity.api.postJson("transfer", TRANSFER_URL, new JSONObject().put("action", "create"));
                    // The bitmap side is 144 dp in pixels; at a density of 2 that is 288 px.
                    int size = activity.dp(144);
                    EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                    // Sets the white border around the code to one module.
                    hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
                    BitMatrix matrix = Checks.encodeQrCode(pairing.getString("url"), size, size, hints);
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    // The loop makes one setPixel call per pixel, size × size in all (82,944 at
                    // 288 px). Set modules are black and the rest white.
                    for (int x = 0; x < size; x++) {
                        for (int y = 0; y < size; y++) {
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    // Case 14 stores first as the pairing code and shows second.
                    result = new Pair(pairing.getString("token"), bitmap);
                } catch (Throwable thrown) {
                    result = new Failure(thrown);
                }
                // second of this task is the session number, passed on as third for case 14 to
                // check.
                activity.mainHandler.post(new DispatchTask2(activity, result, this.second, 14));
                return;
            }
            case 14: {
                TransferActivity activity = (TransferActivity) this.first;
                // The result is dropped for a superseded session or a destroyed activity, so an
                // older request cannot overwrite a newer code.
                if (!TransferActivity.isCurrentSession(activity, ((Integer) this.third).intValue()) || activity.isDestroyed()) {
                    return;
                }
                // The Throwable is non-null only when the result is a Failure; otherwise second is
                // the Pair.
                Throwable error = ResultValue.exceptionOf(this.second);
                if (error != null) {
                    String message = error.getMessage();
                    // When the error has no message, a fixed text is shown instead.
                    activity.statusText.setText(message == null ? "\u65e0\u6cd5\u8fde\u63a5\u4f20\u8f93\u670d\u52a1" : message);
                    activity.completedActions.setVisibility(View.VISIBLE);
                    return;
                }
                Pair pairing = (Pair) this.second;
                // pairCode is set before scheduleRefresh(0L), so the first status poll already
                // sends this token.
                activity.pairCode = (String) pairing.first;
                activity.qrImage.setImageBitmap((Bitmap) pairing.second);
                activity.qrImage.setVisibility(View.VISIBLE);
                activity.statusText.setText("\u7b49\u5f85\u624b\u673a\u626b\u7801");
                activity.scheduleRefresh(0L);
                return;
            }
            case 15: {
                // TransferActivity: one poll of the job's state, answered through TransferTask.
                TransferActivity activity = (TransferActivity) this.first;
                Object result;
                try {
                    // second says whether the socket is requested, and third is the session number
                    // that TransferTask 12 is given.
                    JSONObject status = activity.api.postJson("transfer", TRANSFER_URL, new JSONObject().put("action", "status")
                            .put("token", activity.pairCode).put("socket", ((Boolean) this.second).booleanValue()));
                    // A missing "status" makes getString throw, which turns the poll into a
                    // Failure. The other fields fall back to "" or 0 when absent.
                    SyncTransferState state = new SyncTransferState(status.getString("status"), status.optString("name"),
                            status.optLong("size"), status.optLong("received"), status.optInt("items"),
                            status.optInt("completed"), status.optString("download_url"));
                    // job_id and socket_url stay null when the answer lacks them.
                    result = new ValueTriple(state, status.has("job_id") ? Long.valueOf(status.getLong("job_id")) : null,
                            status.has("socket_url") ? status.getString("socket_url") : null);
                } catch (Throwable thrown) {
                    result = new Failure(thrown);
                }
                activity.mainHandler.post(new TransferTask(activity, result, ((Integer) this.third).intValue(), 12));
                return;
            }
            case 16: {
                // TransferActivity: a file arrived (the next state is asked for at once) or failed.
                TransferActivity activity = (TransferActivity) this.first;
                if (activity.isDestroyed()) {
                    return;
                }
                // finished is cleared for both outcomes, before the branch.
                activity.finished = false;
                Throwable error = ResultValue.exceptionOf(this.second);
                if (error != null) {
                    // On failure the transfer counts as completed, the screen may turn off again
                    // and the progress bar is hidden.
                    activity.completed = true;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    activity.progress.setVisibility(View.GONE);
                    activity.statusText.setText("\u63a5\u6536\u5931\u8d25");
                    activity.detailText.setText(error.getMessage() == null ? "" : error.getMessage());
                    activity.completedActions.setVisibility(View.VISIBLE);
                    return;
                }
                // On success the next state is asked for with no delay.
                activity.scheduleRefresh(0L);
                return;
            }
            case 17: {
                // StoreInstallActivity: the app of a store job; case 18 hands it to the installer,
                // a failure shows through TaskDispatcher 23.
                StoreInstallActivity activity = (StoreInstallActivity) this.first;
                try {
                    // The token is URL-encoded and third is appended through its string form.
                    // There is no progress callback, and a total of 0 is passed.
                    saveTo("https://api.syncapp.example/transfer/job.php?token=" + URLEncoder.encode((String) this.second, "UTF-8") + "&job=" + this.third, activity.apkFile, null, 0L);
                    // Case 18 is queued only after the whole body has been written.
                    activity.runOnUiThread(new DispatchTask2(activity, null, null, 18));
                } catch (Throwable thrown) {
                    activity.apkFile.delete();
                    // If the error has no message, a fixed text is shown instead.
                    activity.runOnUiThread(new TaskDispatcher(23, activity, thrown.getMessage() == null ? "\u65e0\u6cd5\u63a5\u6536\u5b89\u88c5\u5305" : thrown.getMessage()));
                }
                return;
            }
            case 18: {
                StoreInstallActivity activity = (StoreInstallActivity) this.first;
                // The download can finish after the user has left the screen; then nothing is
                // started.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The FileProvider authority is the package name plus ".files", and the read
                    // grant lets the installer open the file.
                    intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", activity.apkFile), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Run directly because this case already runs on the UI thread.
                    new TaskDispatcher(23, activity, "\u7cfb\u7edf\u5b89\u88c5\u5668\u4e0d\u53ef\u7528").run();
                    return;
                }
                // The screen texts change only once the installer has started.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                activity.status.setText("\u8bf7\u5728\u7cfb\u7edf\u5b89\u88c5\u5668\u4e2d\u786e\u8ba4");
                activity.detail.setText(activity.apkFile.getName());
                activity.button.setText("\u5b8c\u6210");
                return;
            }
        }
    }

    /**
     * Every transfer action (create, status, received, failed) posts to this one endpoint.
     */
    public static final String TRANSFER_URL = "https://api.syncapp.example/transfer/api.php";

    /**
     * Writes the body of a GET into file and gives the bytes written (through copy). An error
     * answer throws with the service's message.
     */
    public static long saveTo(String url, File file, PairCallback progress, long total) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both limits are 15 s: one for connecting, and one for each read rather than for the
            // whole download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String text = SessionClient.readResponseBody(connection.getErrorStream());
                String message = "\u4e0b\u8f7d\u5931\u8d25\uff08" + code + "\uff09";
                // A JSON error body supplies its "message". For example, a 404 with a message "x"
                // throws IOException("x"). A body that is not JSON, or JSON without a message,
                // gives the fixed text that includes the code.
                throw new IOException(text.trim().startsWith("{") ? new JSONObject(text).optString("message", message) : message);
            }
            // copy closes both streams; the file is created or truncated as soon as the
            // FileOutputStream opens.
            return copy(connection.getInputStream(), new FileOutputStream(file), progress, total);
        } finally {
            // The connection is released on success and on every throw.
            connection.disconnect();
        }
    }

    /**
     * Copies in to out, closes both and gives the bytes copied; progress, where there is one, hears
     * (done, total) whenever the percentage changes.
     */
    public static long copy(InputStream in, OutputStream out, PairCallback progress, long total) throws IOException {
        long done = 0;
        // -1 matches no percentage, so the first chunk is always reported.
        int shown = -1;
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Progress is reported once per change in the value percent returns, not once per
                // 8 KiB chunk, which keeps callbacks few for large files.
                if (progress != null && TransferActivity.percent(done, total) != shown) {
                    shown = TransferActivity.percent(done, total);
                    progress.apply(Long.valueOf(done), Long.valueOf(total));
                }
            }
        } finally {
            // Both streams are closed on the normal path and when read or write throws.
            out.close();
            in.close();
        }
        return done;
    }
}
