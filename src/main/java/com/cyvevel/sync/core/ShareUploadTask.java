/*
 * Uploads one local file as a share on a background thread. It first requires a signed-in session,
 * then asks the share endpoint to create a share sized to the file, and posts the resulting
 * ShareCode to the screen. Next it PUTs the file's bytes to the returned upload address. Finally
 * it posts either the ShareCode or a Failure. Every screen update goes through
 * activity.mainHandler, so views are touched only on the main thread.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.ShareActivity;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * ShareActivity's upload, run on its executor: the share service makes a share for the signed-in
 * member (its QR shows through ActionTask 14), then the file's bytes go up with their progress
 * (SyncCallback 15); ActionTask 15 shows the outcome. All steps reach the screen through
 * TaskDispatcher 20.
 */
public final class ShareUploadTask implements Runnable {
    public final ShareActivity activity;
    public final File file;
    public final String remotePath;
    public final int kind;

    public ShareUploadTask(ShareActivity activity, File file, String remotePath, int kind) {
        this.activity = activity;
        this.file = file;
        this.remotePath = remotePath;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ShareActivity activity = this.activity;
        File file = this.file;
        Object outcome;
        try {
            // Without a session the task reaches the catch below before any network call, and the
            // screen receives a Failure.
            AccountSession session = ((SessionStore) activity.client.store).currentSession();
            if (session == null) {
                throw new ApiException("login_required", "\u8bf7\u5148\u767b\u5f55\u7edf\u4e00\u8d26\u53f7", false, null, null, 48);
            }
            // The length is read once and used both as the declared share size and as the fixed
            // streaming length, so the file must not change size while it uploads.
            long size = file.length();
            JSONObject share = ((AttestationHelper) activity.client.api).postJson("share", "https://api.syncapp.example/share/api.php",
                    new JSONObject().put("action", "create").put("access_token", session.accessToken).put("name", this.remotePath).put("size", size));
            ShareCode code = new ShareCode(share.getString("url"), share.optLong("expires_in"));
            // The code is posted before the upload begins, so it appears on screen without waiting
            // for the transfer to finish.
            activity.mainHandler.post(new TaskDispatcher(20, activity, new ActionTask(14, activity, code)));
            HttpURLConnection connection = (HttpURLConnection) new URL(share.getString("upload_url")).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // Fixed-length mode streams the body rather than buffering the whole file in
                // memory.
                connection.setFixedLengthStreamingMode(size);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Copies the file into the request body, reporting progress through SyncCallback
                // 15 with size as the total.
                DispatchTask2.copy(new FileInputStream(file), connection.getOutputStream(), new SyncCallback(15, activity), size);
                int status = connection.getResponseCode();
                // Only 200 counts as success; any other status, including other 2xx codes, ends as
                // an ApiException.
                if (status != HttpURLConnection.HTTP_OK) {
                    String text = SessionClient.readResponseBody(connection.getErrorStream());
                    String message = "\u4e0a\u4f20\u5931\u8d25\uff08" + status + "\uff09";
                    // An error body that starts with "{" supplies its "message" field, falling
                    // back to the generic text with the status. If that body is not valid JSON,
                    // the JSONException also becomes a Failure.
                    throw new ApiException("share_upload", text.trim().startsWith("{") ? new JSONObject(text).optString("message", message) : message, false, null, null, 48);
                }
            } finally {
                // disconnect runs on success and on failure alike, so the connection is released
                // before the outcome is posted.
                connection.disconnect();
            }
            outcome = code;
        } catch (Throwable thrown) {
            outcome = new Failure(thrown);
        }
        activity.mainHandler.post(new TaskDispatcher(20, activity, new ActionTask(15, outcome, activity)));
    }
}
