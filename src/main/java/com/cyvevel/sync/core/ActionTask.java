/*
 * Bundles a numbered action with a target and an argument, so one callback class can carry many
 * small UI and network steps. invoke switches on kind, casts target and argument to the types that
 * case expects, and runs the step. The cases cover picking an Android/data folder, opening folders
 * and files, posting account settings with one token refresh, polling a device login ticket,
 * showing cloud drive errors, starting screen capture, saving a display size and drawing a share
 * QR code. Cases 0, 3, 4 and 10 return a value and the rest return Unit.INSTANCE. Any throwable,
 * checked ones included, leaves invoke through rethrow as the same object.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.View;

import com.cyvevel.sync.AndroidDataActivity;
import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.ScreenshotActivity;
import com.cyvevel.sync.ScreenshotService;
import com.cyvevel.sync.SettingsActivity;
import com.cyvevel.sync.ShareActivity;
import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudDriveLoginActivity;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each kind fixes the types of target and argument, and a mismatched pair fails at the cast with a
 * ClassCastException that invoke rethrows.
 */
public final class ActionTask implements ActionCallback {
    /**
     * Selects the case in invoke: 16, any value above 17 and any negative value reach the default
     * branch, which treats target as a SwipeBackActivity.
     */
    public final int kind;
    public final Object target, argument;

    @Override public final Object invoke() {
        try {
            switch (kind) {
                case 0: {
                    AndroidDataActivity activity = (AndroidDataActivity) this.target;
                    android.content.Intent data = (android.content.Intent) this.argument;
                    final SessionStore store = activity.documents;
                    // A missing store ends this case with an exception, either from
                    // Checks.throwUninitializedProperty or, if that call returns, from throw null.
                    if (store == null) {
                        Checks.throwUninitializedProperty("documents");
                        throw null;
                    }
                    android.net.Uri tree = data.getData();
                    // An empty result gets a toast and a null return, the same outcome as each
                    // rejection below.
                    if (tree == null) {
                        Toaster.showLong("\u672a\u9009\u62e9\u76ee\u5f55");
                        return null;
                    }
                    // A URI that uriToPath cannot map gives null and is rejected before the
                    // Android/data check runs.
                    String path = SessionStore.uriToPath(tree);
                    if (path == null) {
                        Toaster.showLong("\u8bf7\u9009\u62e9\u5185\u90e8\u5b58\u50a8\u4e2d\u7684 Android/data \u6216 Android/obb");
                        return null;
                    }
                    if (!PathUtils.isAndroidDataPath(path)) {
                        Toaster.show("\u8bf7\u9009\u62e9 Android/data\u3001Android/obb \u6216\u5176\u4e2d\u7684\u5e94\u7528\u6587\u4ef6\u5939");
                        return null;
                    }
                    // Keeps only the read and write grant bits. Read is required and write is
                    // optional: read alone persists a read-only grant, read plus write persists
                    // both, and write alone is rejected.
                    int permissions = data.getFlags() & (android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if ((permissions & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
                        Toaster.show("\u7cfb\u7edf\u672a\u6388\u4e88\u8bfb\u53d6\u6743\u9650");
                        return null;
                    }
                    ((ContentResolver) store.resolver).takePersistableUriPermission(
                            tree, (permissions & android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                    != 0 ? (android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                    : android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The path is remembered only after the persistable permission is taken, so a
                    // throwing takePersistableUriPermission stores nothing.
                    store.remember(path);
                    return path;
                }
                case 1: {
                    AndroidDataActivity activity = (AndroidDataActivity) this.target;
                    activity.directory = (String) this.argument;
                    activity.loadDirectory();
                    return Unit.INSTANCE;
                }
                case 2: {
                    AndroidDataActivity activity = (AndroidDataActivity) this.target;
                    File file = (File) this.argument;
                    // Opens the main screen at the file's parent folder and closes this one; a
                    // file with no parent puts a null extra.
                    activity.startActivity(new android.content.Intent(activity, MainActivity.class)
                            .putExtra("open_directory", file.getParent()));
                    activity.finish();
                    return Unit.INSTANCE;
                }
                case 3: {
                    SessionClient client = (SessionClient) this.target;
                    JSONObject request = (JSONObject) this.argument;
                    SessionStore store = (SessionStore) client.store;
                    AttestationHelper api = (AttestationHelper) client.api;
                    AccountSession current = store.currentSession();
                    // With no signed-in session, no request is made.
                    if (current == null) {
                        throw new ApiException("login_required", "\u8bf7\u5148\u767b\u5f55\u8d26\u53f7", false, null, null, 48);
                    }
                    // The request carries the owner id it was built for, and a different signed-in
                    // user id refuses it instead of sending it under another account.
                    if (!Checks.areEqual(String.valueOf(current.user.id), request.optString("expected_owner"))) {
                        throw new ApiException("account_changed", "\u8d26\u53f7\u5df2\u5207\u6362", false, null, null, 48);
                    }
                    JSONObject response;
                    try {
                        // The request is copied through its string form, so the token goes into a
                        // fresh object and the caller's JSON stays unchanged; the retry repeats
                        // the copy with the new token.
                        JSONObject body = new JSONObject(request.toString()).put("access_token", current.accessToken);
                        response = api.postJson("settings", "https://api.syncapp.example/settings/api.php", body);
                    } catch (ApiException error) {
                        // Only access_expired leads to a refresh. Other API errors go to
                        // notifyIfSessionInvalid with the session that was used and are rethrown.
                        // The retry runs once, and any error from it propagates as is.
                        if (!Checks.areEqual(error.tag, "access_expired")) {
                            client.notifyIfSessionInvalid(error, current);
                            throw error;
                        }
                        // Retry once with a refreshed session.
                        AccountSession refreshed = client.refreshSession(current);
                        JSONObject body = new JSONObject(request.toString()).put("access_token", refreshed.accessToken);
                        response = api.postJson("settings", "https://api.syncapp.example/settings/api.php", body);
                    }
                    return response;
                }
                case 4: {
                    SessionClient client = (SessionClient) this.target;
                    String ticket = (String) this.argument;
                    AttestationHelper api = (AttestationHelper) client.api;
                    JSONObject payload = new JSONObject().put("ticket", ticket);
                    JSONObject body = api.postRaw(5, payload);
                    // status falls back to pending when the body omits it.
                    String status = body.optString("status", "pending");
                    // A session is parsed only when status is authenticated and the authenticated
                    // flag is true; otherwise the result carries a null account.
                    AccountSession account =
                            status.equals("authenticated") && body.optBoolean("authenticated")
                                    ? client.parseSession(body, "", null) : null;
                    // expires_in defaults to 0, and poll_interval defaults to 2 and is clamped to
                    // at least 1, so a server value of 0 or -3 becomes 1.
                    return new DevicePollResult(
                            status, body.optInt("expires_in", 0),
                            Math.max(1, body.optInt("poll_interval", 2)), account);
                }
                case 5: {
                    CloudDriveActivity activity = (CloudDriveActivity) this.target;
                    ActionCallback action = (ActionCallback) this.argument;
                    // The page is popped before the action runs, so it is gone even when the
                    // action fails.
                    activity.popPage();
                    Object result;
                    // Any throwable is wrapped in Failure and shown in the status view as text
                    // from ErrorMessages.describe. Nothing is rethrown, and a successful result is
                    // discarded.
                    try {
                        result = action.invoke();
                    } catch (Throwable error) {
                        result = new Failure(error);
                    }
                    Throwable failure = ResultValue.exceptionOf(result);
                    if (failure != null) {
                        activity.getStatusView().setText(ErrorMessages.describe(failure));
                    }
                    return Unit.INSTANCE;
                }
                case 6: {
                    CloudDriveActivity activity = (CloudDriveActivity) this.target;
                    File file = (File) this.argument;
                    Object result;
                    try {
                        // As in case 5, a failure to open the file is shown in the status view
                        // instead of escaping.
                        activity.openFile(file);
                        result = Unit.INSTANCE;
                    } catch (Throwable error) {
                        result = new Failure(error);
                    }
                    Throwable failed = ResultValue.exceptionOf(result);
                    if (failed != null) {
                        activity.getStatusView().setText(ErrorMessages.describe(failed));
                    }
                    return Unit.INSTANCE;
                }
                case 7: {
                    CloudDriveLoginActivity activity = (CloudDriveLoginActivity) this.target;
                    JSONObject response = (JSONObject) this.argument;
                    // Blocks refresh and shows a progress message before the background work is
                    // submitted.
                    activity.refreshBlocked = true;
                    activity.getStatusView().setText("\u6b63\u5728\u9a8c\u8bc1\u7f51\u76d8\u8d26\u53f7\u2026");
                    // The generation is read at submit time and handed to the task together with
                    // the response.
                    int generation = activity.loginGeneration;
                    QrLoginClient session = activity.loginSession;
                    CloudHttpClient client;
                    // Prefers the login session's reader and falls back to the web controller's
                    // HTTP client. If neither exists, nothing is submitted.
                    if (session == null || (client = session.reader) == null) {
                        WebViewController controller = activity.webController;
                        if (controller == null) {
                            return Unit.INSTANCE;
                        }
                        client = controller.requestHelper;
                    }
                    // The new future replaces the activity's previous pollFuture reference.
                    activity.pollFuture = activity.executor.submit(
                            new com.cyvevel.sync.obf.ActivityTask(activity, client, response, generation, 1));
                    return Unit.INSTANCE;
                }
                case 8: {
                    MainActivity activity = (MainActivity) this.target;
                    String query = (String) this.argument;
                    activity.searchStorage(query);
                    return Unit.INSTANCE;
                }
                case 9: {
                    TextPosition position = (TextPosition) this.target;
                    ReaderActivity activity = (ReaderActivity) this.argument;
                    int index = position.page;
                    // While a page load is running the event is dropped, so neither the stored
                    // offset nor the page changes.
                    if (activity.pageLoading) {
                        return Unit.INSTANCE;
                    }
                    // Stores the scroll offset under the page index before that page is loaded.
                    activity.pageScrollPositions.put(index, position.offset);
                    activity.loadTextAt(index);
                    return Unit.INSTANCE;
                }
                case 10: {
                    ValueHolder holder = (ValueHolder) this.target;
                    CharSequence input = (CharSequence) this.argument;
                    // The holder's value must be a Pattern. find(0) searches from the start of the
                    // input, and no match returns null.
                    Matcher matcher = ((Pattern) holder.value).matcher(input);
                    return matcher.find(0) ? new PatternMatch(matcher, input) : null;
                }
                case 11: {
                    ScreenshotActivity activity = (ScreenshotActivity) this.target;
                    Intent projectionIntent = (Intent) this.argument;
                    // The consent result comes back to this activity under request code 83.
                    activity.startActivityForResult(projectionIntent, 83);
                    return Unit.INSTANCE;
                }
                case 12: {
                    ScreenshotService service = (ScreenshotService) this.target;
                    Intent projectionIntent = (Intent) this.argument;
                    // Accessibility mode skips media projection and gives the connection a
                    // deadline 30000 ms ahead on the uptime clock.
                    if (service.accessibilityMode) {
                        service.connectDeadline =
                                android.os.SystemClock.uptimeMillis() + 30000L;
                        service.ensureAccessibilityConnected();
                    } else {
                        try {
                            // Real metrics give the full screen size, which sets the size of the
                            // image reader and the virtual display below.
                            service.windowManager.getDefaultDisplay().getRealMetrics(service.displayMetrics);
                            MediaProjectionManager manager =
                                    (MediaProjectionManager) service.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
                            // A null intent fails here and, like every exception in this block,
                            // ends in a logged warning and abortWithError.
                            if (projectionIntent == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            // Passes RESULT_OK as the result code together with the consent intent
                            // from the permission screen.
                            MediaProjection projection =
                                    manager.getMediaProjection(Activity.RESULT_OK, projectionIntent);
                            if (projection == null) {
                                throw new IllegalStateException("Screen capture unavailable");
                            }
                            service.mediaProjection = projection;
                            projection.registerCallback(service.projectionCallback, service.handler);
                            // Holds up to 2 RGBA_8888 images at once, each sized to the real
                            // display, for example 1080 by 2400 pixels.
                            ImageReader reader = ImageReader.newInstance(
                                    service.displayMetrics.widthPixels, service.displayMetrics.heightPixels,
                                    PixelFormat.RGBA_8888, 2);
                            service.imageReader = reader;
                            reader.setOnImageAvailableListener(new ImageListener(service), service.handler);
                            // The virtual display renders into the reader's surface, and frames
                            // reach ImageListener on the service handler.
                            service.virtualDisplay = service.mediaProjection.createVirtualDisplay(
                                    "SyncScreenshot", service.displayMetrics.widthPixels,
                                    service.displayMetrics.heightPixels, service.displayMetrics.densityDpi,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                    reader.getSurface(), null, service.handler);
                            // connected is set only after the virtual display exists, and hiding
                            // the overlays comes last.
                            service.connected = true;
                            service.markStarted();
                            service.hideOverlaysWhenReady();
                        } catch (Exception error) {
                            Log.w("SyncScreenshot", "Unable to start screen capture", error);
                            service.abortWithError("\u7cfb\u7edf\u65e0\u6cd5\u5f00\u542f\u622a\u5c4f\uff0c\u8bf7\u91cd\u65b0\u6388\u6743", false);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 13: {
                    SettingsActivity activity = (SettingsActivity) this.target;
                    DisplaySize size = (DisplaySize) this.argument;
                    // apply updates the in-memory preferences at once, so buildUi sees the new
                    // display_size if it reads the same file.
                    activity.getSharedPreferences(
                            "sync_file_settings",
                            android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("display_size", size.key)
                            .apply();
                    activity.buildUi();
                    return Unit.INSTANCE;
                }
                case 14: {
                    ShareActivity activity = (ShareActivity) this.target;
                    ShareCode ticket = (ShareCode) this.argument;
                    // The side is 144 dp converted to pixels and is used for both the matrix and
                    // the bitmap, so each matrix cell maps to one pixel.
                    int size = activity.dp(144);
                    EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                    hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
                    BitMatrix matrix = Checks.encodeQrCode(ticket.content, size, size, hints);
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    // Set cells become black and clear cells white with one setPixel call per
                    // pixel; at density 3 the side is 432, giving 186624 calls.
                    for (int x = 0; x < size; x++) {
                        for (int y = 0; y < size; y++) {
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    activity.qrImage.setImageBitmap(bitmap);
                    activity.qrImage.setVisibility(View.VISIBLE);
                    activity.statusText.setText("\u8bf7\u7528\u624b\u673a\u626b\u63cf\u4e8c\u7ef4\u7801");
                    activity.detailText.setText("\u6b63\u5728\u4e0a\u4f20\u5230\u670d\u52a1\u5668\u2026");
                    activity.progress.setVisibility(View.VISIBLE);
                    return Unit.INSTANCE;
                }
                case 15: {
                    // In this case target holds the result, a ShareCode or a Failure, and argument
                    // holds the activity, which is the reverse of the other cases.
                    ShareActivity activity = (ShareActivity) this.argument;
                    Object result = this.target;
                    Throwable failed;
                    if (!(result instanceof Failure)) {
                        ShareCode ticket = (ShareCode) result;
                        activity.statusText.setText("\u7b49\u5f85\u624b\u673a\u626b\u63cf\u4e0b\u8f7d");
                        // Hours come from integer division, so 86400 seconds shows 24 and 5400
                        // seconds shows 1.
                        activity.detailText.setText(
                                "\u4e8c\u7ef4\u7801\u6709\u6548 " + (ticket.expiresInSeconds / 3600)
                                        + " \u5c0f\u65f6 \u00b7 \u6587\u4ef6\u4e0d\u4f1a\u5728\u670d\u52a1\u5668\u6267\u884c");
                        activity.progress.setVisibility(View.GONE);
                    }
                    // Runs only for a Failure, and a null exception message falls back to a
                    // default text.
                    if ((failed = ResultValue.exceptionOf(result)) != null) {
                        activity.statusText.setText(
                                failed.getMessage() != null ? failed.getMessage() : "\u4e0a\u4f20\u5931\u8d25");
                        activity.detailText.setText("\u6587\u4ef6\u672a\u79bb\u5f00\u624b\u8868");
                        activity.progress.setVisibility(View.GONE);
                    }
                    return Unit.INSTANCE;
                }
                case 17:
                    // ShareActivity: the first-use guide was confirmed, so the share starts.
                    ((ShareActivity) this.target).startShare();
                    return Unit.INSTANCE;
                default: {
                    SwipeBackActivity activity = (SwipeBackActivity) this.target;
                    ValueHolder holder = (ValueHolder) this.argument;
                    // Clears guideDialog only while it is still the holder's dialog, so a newer
                    // dialog assigned in the meantime is kept.
                    if (activity.guideDialog == holder.value) {
                        activity.guideDialog = null;
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable error) {
            // Passes the throwable on unwrapped, so checked exceptions leave invoke without a
            // throws clause.
            throw rethrow(error);
        }
    }

    public ActionTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so any Throwable passes; the return type only lets
        // callers write throw rethrow(error).
        throw (T) thrown;
    }
}
