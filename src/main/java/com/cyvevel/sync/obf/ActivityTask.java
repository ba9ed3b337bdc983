/*
 * Runs one of several kinds of work for a few screens, choosing the branch in run by kind. Kinds
 * 1, 2, 4, 7 and 9 do the work: they save cloud login credentials, poll a QR login, list folders,
 * sort entries or run a call. Each wraps any thrown error in a Failure where it catches one, and
 * posts a follow-up task through runOnUiThread. Kind 2 posts kind 3 and kind 9 posts kind 10 of
 * this same class. Kinds 0, 3, 5, 6 and 10 apply a result only while the activity's generation
 * still matches. Kind 8 shows a rendered page with no such check.
 */
package com.cyvevel.sync.obf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.StorageToolActivity;
import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudDriveLoginActivity;
import com.cyvevel.sync.core.AccountRepo;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.ValueFunction;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.CloudSessionFactory;
import com.cyvevel.sync.core.CloudProvider;
import com.cyvevel.sync.core.CloudQrState;
import com.cyvevel.sync.core.DestinationPicker;
import com.cyvevel.sync.core.CloudHttpClient;
import com.cyvevel.sync.core.FileComparator;
import com.cyvevel.sync.core.HttpException;
import com.cyvevel.sync.core.MainAction;
import com.cyvevel.sync.core.CollectionUtils;
import com.cyvevel.sync.core.EmptyList;
import com.cyvevel.sync.core.MainActivityTask;
import com.cyvevel.sync.core.ErrorMessages;
import com.cyvevel.sync.core.MainScreen;
import com.cyvevel.sync.core.QrCodeData;
import com.cyvevel.sync.core.QrLoginClient;
import com.cyvevel.sync.core.ScanJob;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.SortMode;
import com.cyvevel.sync.core.TransferTask;
import com.cyvevel.sync.core.Unit;
import com.cyvevel.sync.core.ResultValue;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.StringBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * One runnable that serves several tasks, chosen by kind. In most kinds, generation is the
 * activity's generation when the task was made. A result is dropped when that number no longer
 * matches the activity's, or when the activity is finishing or destroyed. Owner is mostly the
 * activity; in kind 9 it is the call to run, and value is the activity.
 */
public final class ActivityTask implements Runnable {
    /**
     * Values 0 to 9 select their own branches; any other value falls to the last branch, which
     * expects a StorageToolActivity owner.
     */
    public final int kind;
    /**
     * Type depends on kind: a ValueFunction callback in kinds 0, 9 and 10, a PdfRenderer in kind
     * 8, a QrLoginClient in kind 3.
     */
    public final Object argument;
    /**
     * The payload per kind, such as a result or Failure for the screen-updating kinds, or a client
     * or folder for the working kinds; in kind 9 it is the StorageToolActivity.
     */
    public final Object value;
    /**
     * Kind 8 reads this as the zero-based page index rather than a generation.
     */
    public final int generation;
    public final Object owner;

    /**
     * The three constructors set the same five fields and differ only in parameter order and owner
     * type; only the Object-owner one can take a call for kind 9.
     */
    public ActivityTask(int generation, SwipeBackActivity owner, Object value, Object argument, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.owner = owner;
        this.value = value;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Cleared only in kind 3 when neither an earlier poll nor this one saw the scan, so
        // qrLoaded stays true once set.
        boolean qrScanned = true;
        if (this.kind == 0) {
            CloudDriveActivity cloudDriveActivity = (CloudDriveActivity) this.owner;
            ValueFunction callback = (ValueFunction) this.argument;
            Object result = this.value;
            // On a mismatch, or once the activity is finishing or destroyed, the result is dropped
            // with no change to the screen.
            if (this.generation == cloudDriveActivity.generation && !cloudDriveActivity.isFinishing() && !cloudDriveActivity.isDestroyed()) {
                // Both request handles are cleared on the success and error paths alike.
                cloudDriveActivity.downloadFuture = null;
                cloudDriveActivity.connection = null;
                // A null error selects the success path, which hands the raw result to callback
                // and leaves the progress bar untouched.
                Throwable error = ResultValue.exceptionOf(result);
                if (error == null) {
                    callback.invoke(result);
                    return;
                }
                // On failure the progress bar, if present, is hidden and the status line shows the
                // described error.
                View progressView = cloudDriveActivity.progressBar;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                cloudDriveActivity.getStatusView().setText(ErrorMessages.describe(error));
                return;
            }
        } else if (this.kind == 1) {
            CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.owner;
            CloudHttpClient session = (CloudHttpClient) this.value;
            JSONObject credentials = (JSONObject) this.argument;
            int generation = this.generation;
            Object result;
            try {
                Context applicationContext = cloudDriveLoginActivity.getApplicationContext();
                cloudDriveLoginActivity.getSharedPreferences("cloud_drive_credentials", Context.MODE_PRIVATE);
                Objects.requireNonNull(applicationContext);
                AccountSession account = new SessionStore(applicationContext).currentSession();
                long accountId = account != null ? account.user.id : 0L;

                // The current account id, or 0 with no session, must still equal startedAt; a
                // change of account aborts the save and becomes a Failure.
                if (accountId != cloudDriveLoginActivity.startedAt) {
                    throw new IllegalStateException("统一账号已改变");
                }
                CloudProvider cloudProvider = cloudDriveLoginActivity.provider;
                if (cloudProvider == null) {
                    Checks.throwUninitializedProperty("provider");
                    throw null;
                }
                // The created session is used here just for its name, stored below as the label.
                String label = CloudSessionFactory.createSession(cloudDriveLoginActivity, cloudProvider, session, credentials).getName();
                // The cancel check and the save run under one lock on the activity, so they cannot
                // interleave with other code synchronizing on it.
                synchronized (cloudDriveLoginActivity) {
                    if (generation != cloudDriveLoginActivity.loginGeneration || cloudDriveLoginActivity.isFinishing() || cloudDriveLoginActivity.isDestroyed()) {
                        throw new IllegalStateException("已取消");
                    }
                    AccountRepo repo = new AccountRepo(cloudDriveLoginActivity, Context.MODE_PRIVATE);
                    CloudProvider currentProvider = cloudDriveLoginActivity.provider;
                    if (currentProvider != null) {
                        // JSONObject.put returns the same object, so the caller's credentials
                        // object itself gains the label entry.
                        JSONObject jsonObject = credentials.put("label", label);
                        jsonObject.getClass();
                        // The record is keyed by provider and by the account id held in startedAt;
                        // Unit then marks success for the UI side.
                        repo.update(currentProvider, jsonObject, cloudDriveLoginActivity.startedAt);
                        result = Unit.INSTANCE;
                    } else {
                        Checks.throwUninitializedProperty("provider");
                        throw null;
                    }
                }
            } catch (Throwable error) {
                // Every failure, including the account-changed and cancelled checks, becomes a
                // Failure sent to the UI thread.
                result = new Failure(error);
            }
            // The outcome, Unit or Failure, goes to TransferTask kind 1 with the captured
            // generation.
            cloudDriveLoginActivity.runOnUiThread(new TransferTask(generation, cloudDriveLoginActivity, result, 1));
            return;
        } else if (this.kind == 2) {
            CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.owner;
            QrLoginClient client = (QrLoginClient) this.value;
            QrCodeData qrData = (QrCodeData) this.argument;
            int generation = this.generation;
            Object result;
            try {
                // One status poll; the result or Failure goes to kind 3, with the client passed
                // along for error logging.
                result = client.pollLoginStatus(qrData);
            } catch (Throwable error) {
                result = new Failure(error);
            }
            cloudDriveLoginActivity.runOnUiThread(new ActivityTask(generation, cloudDriveLoginActivity, result, client, 3));
            return;
        } else if (this.kind == 3) {
            CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.owner;
            QrLoginClient client = (QrLoginClient) this.argument;
            Object result = this.value;
            int generation = this.generation;
            // Kind 3 compares against loginGeneration; a stale or closed screen drops the poll and
            // schedules no further one.
            if (generation == cloudDriveLoginActivity.loginGeneration && !cloudDriveLoginActivity.isFinishing() && !cloudDriveLoginActivity.isDestroyed()) {
                // Cleared first so that no poll is marked in flight before the next one is
                // scheduled below.
                cloudDriveLoginActivity.pollFuture = null;
                Throwable error = ResultValue.exceptionOf(result);
                if (error == null) {
                    CloudQrState state = (CloudQrState) result;
                    // An expired code ends polling: showExpired runs and no refresh is posted.
                    if (state.expired) {
                        cloudDriveLoginActivity.showExpired();
                        return;
                    }
                    JSONObject credentials = state.credentials;
                    // Credentials in the state mean the login finished; handleLoginResult takes
                    // over and polling stops.
                    if (credentials != null) {
                        cloudDriveLoginActivity.handleLoginResult(credentials);
                        return;
                    }
                    if (!cloudDriveLoginActivity.qrLoaded && !state.scanned) {
                        qrScanned = false;
                    }
                    cloudDriveLoginActivity.qrLoaded = qrScanned;
                    TextView statusView = cloudDriveLoginActivity.getStatusView();
                    String msg;
                    if (cloudDriveLoginActivity.qrLoaded) {
                        msg = "已扫码，请在手机上确认";
                    } else {
                        CloudProvider provider = cloudDriveLoginActivity.provider;
                        if (provider == null) {
                            Checks.throwUninitializedProperty("provider");
                            throw null;
                        }
                        msg = StringBuilders.concat("请用", provider.displayName, " App 扫码确认");
                    }
                    statusView.setText(msg);
                    // The next poll is posted 2 seconds out only while resumed; otherwise none is
                    // scheduled here.
                    if (cloudDriveLoginActivity.resumed) {
                        cloudDriveLoginActivity.handler.postDelayed(cloudDriveLoginActivity.refreshTask, 2000L);
                        return;
                    }
                    return;
                }
                // Error path: logs details, shows the described error, then retries.
                CloudProvider provider = cloudDriveLoginActivity.provider;
                if (provider == null) {
                    Checks.throwUninitializedProperty("provider");
                    throw null;
                }
                String providerName = provider.name();
                String stage = client.stage;
                String errorType = error.getClass().getSimpleName();
                // Only an HttpException supplies a detail body; for example, an IOException logs
                // provider, stage, "IOException", an empty field, then statusMessage.
                HttpException httpException = error instanceof HttpException ? (HttpException) error : null;
                Object body = httpException != null ? httpException.detail() : null;
                if (body == null) {
                    body = "";
                }
                Log.w("CloudQrLogin", providerName + " " + stage + " " + errorType + " " + body + " " + client.statusMessage);
                cloudDriveLoginActivity.getStatusView().setText(ErrorMessages.describe(error));
                if (cloudDriveLoginActivity.resumed) {
                    // Errors retry after 3 seconds, slower than the 2-second normal poll, again
                    // only while resumed.
                    cloudDriveLoginActivity.handler.postDelayed(cloudDriveLoginActivity.refreshTask, 3000L);
                    return;
                }
                return;
            }
        } else if (this.kind == 4) {
            MainActivity mainActivity = (MainActivity) this.owner;
            File file = (File) this.value;
            int generation = this.generation;
            File source = (File) this.argument;
            Object emptyList = EmptyList.INSTANCE;
            Object dirs = null;
            try {
                // File.listFiles returns null when the path cannot be listed, which leads to the
                // empty list below.
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    ArrayList readableDirs = new ArrayList();
                    dirs = readableDirs;
                    for (File child : listFiles) {
                        // Only readable subdirectories are offered; plain files and unreadable
                        // folders are skipped.
                        if (child.isDirectory() && child.canRead()) {
                            readableDirs.add(child);
                        }
                    }
                }
                if (dirs == null) {
                    dirs = emptyList;
                }
            } catch (Throwable error) {
                dirs = new Failure(error);
            }
            // On error the list passed on is empty, and the Failure itself is not forwarded.
            List sortedList = CollectionUtils.sorted((Iterable) (!(dirs instanceof Failure) ? dirs : emptyList), new FileComparator(8));
            // Posted even when the list is empty; DestinationPicker receives the generation,
            // source, folder and sorted list.
            mainActivity.runOnUiThread(new DestinationPicker(generation, mainActivity, source, file, sortedList));
            return;
        } else if (this.kind == 5) {
            int generation = this.generation;
            MainActivity mainActivity = (MainActivity) this.owner;
            Map fileInfo = (Map) this.value;
            ArrayList files = (ArrayList) this.argument;
            if (generation == mainActivity.loadGeneration && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                // Marks no request as active before the new data is installed.
                mainActivity.activeRequestId = null;
                mainActivity.fileInfoCache = fileInfo;
                mainActivity.currentFiles = files;
                // The title is set to say scan records are shown while a background update runs.
                mainActivity.defaultTitle = "扫描记录 · 后台更新中";
                mainActivity.loadPage(false);
                return;
            }
        } else if (this.kind == 6) {
            int generation = this.generation;
            MainActivity mainActivity = (MainActivity) this.owner;
            Throwable error = (Throwable) this.value;
            ScanJob scanJob = (ScanJob) this.argument;
            EmptyList emptyList = EmptyList.INSTANCE;
            if (generation == mainActivity.loadGeneration && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                mainActivity.activeRequestId = null;
                // A SecurityException on a directory page gets its own page with a back button
                // instead of a toast, since unreadable cannot be told from empty.
                if (mainActivity.pageState == MainScreen.DIRECTORY && (error instanceof SecurityException)) {
                    mainActivity.currentFiles = emptyList;
                    LinearLayout page = new LinearLayout(mainActivity);
                    page.setOrientation(LinearLayout.VERTICAL);
                    page.addView(mainActivity.titleText(mainActivity.pageTitle));
                    page.addView(mainActivity.hintText("此目录没有读取权限，不能判断是否为空。"));
                    page.addView(mainActivity.actionButton("返回", false, new MainAction(mainActivity, 0)), MainActivity.layoutParams(mainActivity, LinearLayout.LayoutParams.MATCH_PARENT, 44, 0, 0, 12));
                    mainActivity.setScreenContent(page, false);
                    return;
                }
                // With no scanJob the list is emptied and the page reloaded; with one, the current
                // list stays and only the toast appears.
                if (scanJob == null) {
                    mainActivity.currentFiles = emptyList;
                    mainActivity.loadPage(false);
                }
                String message = error.getMessage();
                // A message-less error falls back to a generic retry text.
                if (message == null) {
                    message = "扫描失败，请重试";
                }
                mainActivity.showToast(message);
                return;
            }
        } else if (this.kind == 7) {
            MainActivity mainActivity = (MainActivity) this.owner;
            List entries = (List) this.value;
            SortMode sortMode = (SortMode) this.argument;
            int generation = this.generation;
            // Sorts using the cached file info, then hands the list to MainActivityTask kind 0
            // under the same generation.
            ArrayList sorted = MainActivity.sortFiles(entries, sortMode, mainActivity.fileInfoCache);
            mainActivity.runOnUiThread(new MainActivityTask(generation, mainActivity, sorted, 0));
            return;
        } else if (this.kind == 8) {
            ReaderActivity readerActivity = (ReaderActivity) this.owner;
            Bitmap bitmap = (Bitmap) this.value;
            // For example, index 0 in a 12-page file is labelled "1 / 12".
            int page = this.generation;
            PdfRenderer renderer = (PdfRenderer) this.argument;
            Bitmap previous = readerActivity.currentBitmap;
            readerActivity.currentBitmap = bitmap;
            readerActivity.pageIndex = page;
            ImageView pageView = readerActivity.pageView;
            if (pageView != null) {
                pageView.setImageBitmap(bitmap);
            }
            TextView pageLabel = readerActivity.pageLabel;
            if (pageLabel != null) {
                pageLabel.setText(page + 1 + " / " + renderer.getPageCount());
            }
            // The old bitmap is recycled only after the view holds the new one, so the view is not
            // left showing a recycled bitmap.
            if (previous != null) {
                previous.recycle();
            }
            readerActivity.showOverlays();
            return;
        } else if (this.kind == 9) {
            ActionCallback call = (ActionCallback) this.owner;
            StorageToolActivity storageToolActivity = (StorageToolActivity) this.value;
            int generation = this.generation;
            ValueFunction callback = (ValueFunction) this.argument;
            Object result;
            try {
                // Any throwable from the call becomes a Failure; kind 10 then runs on the UI
                // thread with the activity as owner.
                result = call.invoke();
            } catch (Throwable error) {
                result = new Failure(error);
            }
            storageToolActivity.runOnUiThread(new ActivityTask(generation, storageToolActivity, result, callback, 10));
            return;
        } else {
            int generation = this.generation;
            StorageToolActivity storageToolActivity = (StorageToolActivity) this.owner;
            Object result = this.value;
            ValueFunction callback = (ValueFunction) this.argument;
            // A stale or closed screen drops the result, and busy is left unchanged.
            if (generation == storageToolActivity.generation && !storageToolActivity.isFinishing() && !storageToolActivity.isDestroyed()) {
                storageToolActivity.busy = false;
                // The callback sees only a non-Failure result; a Failure instead shows a message
                // page and reaches onError.
                if (!(result instanceof Failure)) {
                    callback.invoke(result);
                }
                Throwable error = ResultValue.exceptionOf(result);
                if (error != null) {
                    String msg;
                    // A SecurityException asks for renewed access; other errors show their own
                    // message, or a generic retry text when it is null.
                    if (error instanceof SecurityException) {
                        msg = "此目录没有读取权限，请重新授权";
                    } else {
                        msg = error.getMessage();
                        if (msg == null) {
                            msg = "请重试";
                        }
                    }
                    storageToolActivity.showMessagePage("操作未完成", msg);
                    storageToolActivity.onError(error);
                }
            }
            return;
        }
    }

    /**
     * Same five fields as the first constructor, in another parameter order.
     */
    public ActivityTask(SwipeBackActivity activity, Object value, Object argument, int generation, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.value = value;
        this.argument = argument;
        this.generation = generation;
    }

    public ActivityTask(Object owner, Object value, int generation, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.generation = generation;
        this.argument = argument;
    }

}
