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
import com.cyvevel.sync.core.Callback2;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.CloudConfig;
import com.cyvevel.sync.core.CloudProvider;
import com.cyvevel.sync.core.CloudQrState;
import com.cyvevel.sync.core.DestinationPicker;
import com.cyvevel.sync.core.DownloadSession;
import com.cyvevel.sync.core.FileComparator;
import com.cyvevel.sync.core.HttpException;
import com.cyvevel.sync.core.ClickHandler3;
import com.cyvevel.sync.core.CollectionUtils;
import com.cyvevel.sync.core.EmptyList;
import com.cyvevel.sync.core.MainActivityTask;
import com.cyvevel.sync.core.ObjectUtils;
import com.cyvevel.sync.core.Screen2;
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
 * One runnable that serves several tasks, chosen by kind. In most kinds, upcomingDownload carries
 * a generation number. A result is dropped when that number no longer matches the activity's, or
 * when the activity is finishing or destroyed.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object file_direcotry;
    public final Object value;
    public final int upcomingDownload;
    public final Object storageService;

    /**
     * The constructors order their arguments differently. Kind is always the last argument.
     */
    public ActivityTask(int i, SwipeBackActivity cloudDriveActivity, Object obj, Object obj2, int i2) {
        this.kind = i2;
        this.upcomingDownload = i;
        this.storageService = cloudDriveActivity;
        this.value = obj;
        this.file_direcotry = obj2;
    }

    @Override
    public final void run() {
        int i = this.kind;
        int i2 = 1;
        boolean z2 = true;
        // Kind 0: delivers a download result on the UI thread.
        if (i == 0) {
            CloudDriveActivity cloudDriveActivity = (CloudDriveActivity) this.storageService;
            Callback2 callback = (Callback2) this.file_direcotry;
            Object obj = this.value;
            int CLOUD_STORAGE_ID = CloudDriveActivity.DEFAULT_PAGE;
            if (this.upcomingDownload == cloudDriveActivity.generation && !cloudDriveActivity.isFinishing() && !cloudDriveActivity.isDestroyed()) {
                // In-flight references are cleared whether the result succeeded or failed.
                cloudDriveActivity.downloadFuture = null;
                cloudDriveActivity.connection = null;
                Throwable exceptionOfThrowable = ResultValue.exceptionOf(obj);
                if (exceptionOfThrowable == null) {
                    callback.invoke(obj);
                    return;
                }
                View progressView = cloudDriveActivity.progressBar;
                if (progressView != null) {
                    progressView.setVisibility(8);
                }
                cloudDriveActivity.getStatusView().setText(ObjectUtils.describe(exceptionOfThrowable));
                return;
            }
        } else if (i == 1) {
            CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.storageService;
            DownloadSession session = (DownloadSession) this.value;
            JSONObject credentials = (JSONObject) this.file_direcotry;
            int i3 = this.upcomingDownload;
            int i4 = CloudDriveLoginActivity.STATE_IDLE;
            Object result;
            try {
                Context applicationContext = cloudDriveLoginActivity.getApplicationContext();
                cloudDriveLoginActivity.getSharedPreferences("cloud_drive_credentials", 0);
                Objects.requireNonNull(applicationContext);
                AccountSession accountInfoWrapper = new SessionStore(applicationContext).currentSession();
                long j = accountInfoWrapper != null ? accountInfoWrapper.user.id : 0L;

                String str = "统一账号已改变";
                // startedAt is compared with the stored account id. No stored session counts as id
                // 0.
                if (j != cloudDriveLoginActivity.startedAt) {
                    throw new IllegalStateException(str);
                }
                CloudProvider cloudProvider = cloudDriveLoginActivity.provider;
                if (cloudProvider == null) {
                    Checks.throwUninitializedProperty("provider");
                    throw null;
                }
                String label2 = CloudConfig.createSession(cloudDriveLoginActivity, cloudProvider, session, credentials).getName();
                // Generation and lifecycle are rechecked under the activity lock just before
                // saving, so a cancelled or stale login writes nothing.
                synchronized (cloudDriveLoginActivity) {
                    if (i3 != cloudDriveLoginActivity.loginGeneration || cloudDriveLoginActivity.isFinishing() || cloudDriveLoginActivity.isDestroyed()) {
                        throw new IllegalStateException("已取消");
                    }
                    AccountRepo repo = new AccountRepo(cloudDriveLoginActivity, 0);
                    CloudProvider cloudTrackInfoWrapper6 = cloudDriveLoginActivity.provider;
                    if (cloudTrackInfoWrapper6 != null) {
                        // put changes credentials in place by adding the label, and returns the
                        // same object.
                        JSONObject jsonObject = credentials.put("label", label2);
                        jsonObject.getClass();
                        repo.update(cloudTrackInfoWrapper6, jsonObject, cloudDriveLoginActivity.startedAt);
                        result = Unit.INSTANCE;
                    } else {
                        Checks.throwUninitializedProperty("provider");
                        throw null;
                    }
                }
            } catch (Throwable localThrowable) {
                // Every failure, including the account-changed and cancelled checks, becomes an
                // ErrorWrapper sent to the UI thread.
                result = new Failure(localThrowable);
            }
            cloudDriveLoginActivity.runOnUiThread(new TransferTask(i3, cloudDriveLoginActivity, result, i2));
            return;
        } else if (i == 2) {
            CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.storageService;
            QrLoginClient client = (QrLoginClient) this.value;
            QrCodeData qrData = (QrCodeData) this.file_direcotry;
            int i5 = this.upcomingDownload;
            Object result;
            int i3 = CloudDriveLoginActivity.STATE_IDLE;
            try {
                result = client.pollLoginStatus(qrData);
            } catch (Throwable localThrowable) {
                result = new Failure(localThrowable);
            }
            cloudDriveLoginActivity.runOnUiThread(new ActivityTask(i5, cloudDriveLoginActivity, result, client, 3));
            return;
        } else if (i == 3) {
            CloudDriveLoginActivity cloudDriveLoginActivity = (CloudDriveLoginActivity) this.storageService;
            QrLoginClient client = (QrLoginClient) this.file_direcotry;
            Object obj = this.value;
            int i6 = this.upcomingDownload;
            if (i6 == cloudDriveLoginActivity.loginGeneration && !cloudDriveLoginActivity.isFinishing() && !cloudDriveLoginActivity.isDestroyed()) {
                cloudDriveLoginActivity.pollFuture = null;
                Throwable localThrowable2 = ResultValue.exceptionOf(obj);
                if (localThrowable2 == null) {
                    CloudQrState state = (CloudQrState) obj;
                    // Expiry is checked before credentials, so an expired state never completes
                    // the login.
                    if (state.expired) {
                        cloudDriveLoginActivity.showExpired();
                        return;
                    }
                    JSONObject credentials = state.credentials;
                    if (credentials != null) {
                        cloudDriveLoginActivity.handleLoginResult(credentials);
                        return;
                    }
                    // qrLoaded only moves from false to true. Once a scan is seen, it stays set.
                    if (!cloudDriveLoginActivity.qrLoaded && !state.scanned) {
                        z2 = false;
                    }
                    cloudDriveLoginActivity.qrLoaded = z2;
                    TextView statusView2 = cloudDriveLoginActivity.getStatusView();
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
                    statusView2.setText(msg);
                    // The next poll is scheduled 2 s later, and only while resumed.
                    if (cloudDriveLoginActivity.resumed) {
                        cloudDriveLoginActivity.handler.postDelayed(cloudDriveLoginActivity.refreshTask, 2000L);
                        return;
                    }
                    return;
                }
                CloudProvider provider2 = cloudDriveLoginActivity.provider;
                if (provider2 == null) {
                    Checks.throwUninitializedProperty("provider");
                    throw null;
                }
                String providerName = provider2.name();
                String stage = client.stage;
                Class<?> cls = localThrowable2.getClass();
                String aClass = cls.getSimpleName();
                // A response body is logged only for HttpException. Other errors log an empty
                // body.
                HttpException httpException = localThrowable2 instanceof HttpException ? (HttpException) localThrowable2 : null;
                Object body = httpException != null ? httpException.detail() : null;
                if (body == null) {
                    body = "";
                }
                Object obj1 = body;
                Log.w("CloudQrLogin", providerName + " " + stage + " " + aClass + " " + obj1 + " " + client.statusMessage);
                cloudDriveLoginActivity.getStatusView().setText(ObjectUtils.describe(localThrowable2));
                if (cloudDriveLoginActivity.resumed) {
                    // After an error the next poll waits 3 s instead of 2 s, again only while
                    // resumed.
                    cloudDriveLoginActivity.handler.postDelayed(cloudDriveLoginActivity.refreshTask, 3000L);
                    return;
                }
                return;
            }
        } else if (i == 4) {
            MainActivity mainActivity = (MainActivity) this.storageService;
            File file = (File) this.value;
            int i8 = this.upcomingDownload;
            File file2 = (File) this.file_direcotry;
            int i9 = MainActivity.BACKGROUND_COLOR;
            Object emptyList = EmptyList.INSTANCE;
            Object dirs = null;
            try {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    ArrayList readableDirs = new ArrayList();
                    dirs = readableDirs;
                    for (File child : listFiles) {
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
            // On error the list passed on is empty, and the ErrorWrapper itself is not forwarded.
            List sortedList = CollectionUtils.sorted((Iterable) (!(dirs instanceof Failure) ? dirs : emptyList), new FileComparator(8));
            mainActivity.runOnUiThread(new DestinationPicker(i8, mainActivity, file2, file, sortedList));
            return;
        } else if (i == 5) {
            int i8 = this.upcomingDownload;
            MainActivity mainActivity = (MainActivity) this.storageService;
            Map o = (Map) this.value;
            ArrayList arrayList = (ArrayList) this.file_direcotry;
            if (i8 == mainActivity.loadGeneration && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                mainActivity.activeRequestId = null;
                mainActivity.fileInfoCache = o;
                mainActivity.currentFiles = arrayList;
                mainActivity.defaultTitle = "扫描记录 · 后台更新中";
                mainActivity.loadPage(false);
                return;
            }
        } else if (i == 6) {
            int i8 = this.upcomingDownload;
            MainActivity mainActivity = (MainActivity) this.storageService;
            Throwable localThrowable2 = (Throwable) this.value;
            ScanJob downloadSession = (ScanJob) this.file_direcotry;
            EmptyList emptyList = EmptyList.INSTANCE;
            if (i8 == mainActivity.loadGeneration && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                mainActivity.activeRequestId = null;
                // On a directory page, a SecurityException shows a no-permission screen and ends
                // here without a toast.
                if (mainActivity.pageState == Screen2.DIRECTORY && (localThrowable2 instanceof SecurityException)) {
                    mainActivity.currentFiles = emptyList;
                    LinearLayout cloudTrackInfoWrapperException = new LinearLayout(mainActivity);
                    cloudTrackInfoWrapperException.setOrientation(1);
                    cloudTrackInfoWrapperException.addView(mainActivity.titleText(mainActivity.pageTitle));
                    cloudTrackInfoWrapperException.addView(mainActivity.hintText("此目录没有读取权限，不能判断是否为空。"));
                    String str = "返回";
                    cloudTrackInfoWrapperException.addView(mainActivity.actionButton(str, false, new ClickHandler3(mainActivity, 0)), MainActivity.layoutParams$default(mainActivity, -1, 44, 0, 0, 12));
                    mainActivity.setScreenContent(cloudTrackInfoWrapperException, false);
                    return;
                }
                // With no scan job, the list is cleared and the page redrawn, and the toast is
                // still shown afterwards.
                if (downloadSession == null) {
                    mainActivity.currentFiles = emptyList;
                    mainActivity.loadPage(false);
                }
                String str2 = localThrowable2.getMessage();
                String msg2 = str2;
                // Used when the exception carries no message.
                if (str2 == null) {
                    msg2 = "扫描失败，请重试";
                }
                mainActivity.showToast(msg2);
                return;
            }
        } else if (i == 7) {
            MainActivity mainActivity = (MainActivity) this.storageService;
            List entries = (List) this.value;
            SortMode options = (SortMode) this.file_direcotry;
            int i8 = this.upcomingDownload;
            ArrayList arrayList = MainActivity.sortFiles(entries, options, mainActivity.fileInfoCache);
            mainActivity.runOnUiThread(new MainActivityTask(i8, mainActivity, arrayList, 0));
            return;
        } else if (i == 8) {
            ReaderActivity readerActivity = (ReaderActivity) this.storageService;
            Bitmap bitmap = (Bitmap) this.value;
            int page = this.upcomingDownload;
            PdfRenderer renderer = (PdfRenderer) this.file_direcotry;
            Bitmap previous = readerActivity.currentBitmap;
            readerActivity.currentBitmap = bitmap;
            readerActivity.pageIndex = page;
            ImageView pageView = readerActivity.pageView;
            if (pageView != null) {
                pageView.setImageBitmap(bitmap);
            }
            TextView pageLabel = readerActivity.pageLabel;
            if (pageLabel != null) {
                // The label is 1-based, so page index 0 shows "1 / N".
                pageLabel.setText(page + 1 + " / " + renderer.getPageCount());
            }
            if (previous != null) {
                previous.recycle();
            }
            readerActivity.showOverlays();
            return;
        } else if (i == 9) {
            ActionCallback call = (ActionCallback) this.storageService;
            StorageToolActivity storageToolActivity = (StorageToolActivity) this.value;
            int i8 = this.upcomingDownload;
            Callback2 callback = (Callback2) this.file_direcotry;
            int initialState = StorageToolActivity.INITIAL_STATE;
            Object result;
            try {
                result = call.invoke();
            } catch (Throwable localThrowable) {
                result = new Failure(localThrowable);
            }
            storageToolActivity.runOnUiThread(new ActivityTask(i8, storageToolActivity, result, callback, 10));
            return;
        } else {
            int i8 = this.upcomingDownload;
            StorageToolActivity storageToolActivity = (StorageToolActivity) this.storageService;
            Object obj = this.value;
            Callback2 callback = (Callback2) this.file_direcotry;
            if (i8 == storageToolActivity.generation && !storageToolActivity.isFinishing() && !storageToolActivity.isDestroyed()) {
                // busy is cleared on success and on failure alike.
                storageToolActivity.busy = false;
                // Only a non-error result reaches the callback. Errors show a dialog and are then
                // reported.
                if (!(obj instanceof Failure)) {
                    callback.invoke(obj);
                }
                Throwable error = ResultValue.exceptionOf(obj);
                if (error != null) {
                    String msg;
                    // A SecurityException gets a fixed re-authorize message instead of its own
                    // text.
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

    public ActivityTask(SwipeBackActivity activity, Object obj, Object obj2, int i, int i2) {
        this.kind = i2;
        this.storageService = activity;
        this.value = obj;
        this.file_direcotry = obj2;
        this.upcomingDownload = i;
    }

    public ActivityTask(Object obj, Object obj2, int i, Object obj3, int i2) {
        this.kind = i2;
        this.storageService = obj;
        this.value = obj2;
        this.upcomingDownload = i;
        this.file_direcotry = obj3;
    }

}
