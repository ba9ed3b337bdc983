/*
 * Runs the cloud-drive screens: a list of providers, a home page for a provider with stored
 * credentials, a paged folder listing, and a download-and-open page, all rebuilt in place with
 * showPlaceholder and buildCard. In-app sub-pages go through showPage, which pushes a snapshot of
 * the current views onto pageStack, and popPage restores them. Folder navigation lives in
 * folderStack as (id, name) pairs, and paging in nextCursor and nextPageToken. cancelTasks bumps
 * generation and stops the connection and download future before most screen changes.
 * onSaveInstanceState writes the screen, folder path, loaded nodes and pending download into the
 * bundle, and onCreate reads them back.
 */
package com.cyvevel.sync.cloud;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.AccountRepo;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.ActionTask2;
import com.cyvevel.sync.core.CloudNodeAction;
import com.cyvevel.sync.core.CloudTransferJobs;
import com.cyvevel.sync.core.CloudNode;
import com.cyvevel.sync.core.CloudProvider;
import com.cyvevel.sync.core.CollectionUtils;
import com.cyvevel.sync.core.CloudNameCheck;
import com.cyvevel.sync.core.CloudHttpClient;
import com.cyvevel.sync.core.DocumentType;
import com.cyvevel.sync.core.DriveAction;
import com.cyvevel.sync.core.EmptyList;
import com.cyvevel.sync.core.EnumEntryIterator;
import com.cyvevel.sync.core.ErrorMessages;
import com.cyvevel.sync.core.FileCache;
import com.cyvevel.sync.core.FileItemLongClickListener;
import com.cyvevel.sync.core.FileType;
import com.cyvevel.sync.core.FileTypeDetector;
import com.cyvevel.sync.core.LoadCallback;
import com.cyvevel.sync.core.NodeStack;
import com.cyvevel.sync.core.PageEntry;
import com.cyvevel.sync.core.PageState;
import com.cyvevel.sync.core.Pair;
import com.cyvevel.sync.core.PollTask;
import com.cyvevel.sync.core.ProviderAction;
import com.cyvevel.sync.core.MainThreadTask;
import com.cyvevel.sync.core.ResultHandler;
import com.cyvevel.sync.core.RetryTask;
import com.cyvevel.sync.core.Screen;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.StorageUtils;
import com.cyvevel.sync.core.Toaster;
import com.cyvevel.sync.core.StringHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云盘页面：网盘选择、网盘主页、文件列表和下载打开；应用内子页面通过页面栈返回。
 */
public final class CloudDriveActivity extends CloudUiActivity {
    /**
     * Request code for the login activity; onActivityResult acts only on results carrying it.
     */
    private static final int REQ_LOGIN = 760;
    /**
     * Request code for the runtime storage permission request made on legacy storage in
     * showNodeActions.
     */
    private static final int PERM_IMPORT = 761;
    /**
     * User id of the current session, or 0 when there is none; saved in the bundle so a restore
     * for a different account falls back to the provider list.
     */
    public long accountId;
    /**
     * A single worker thread; onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * cancelTasks disconnects the underlying connection, if any, and then clears this reference.
     */
    public CloudHttpClient connection;
    /**
     * cancelTasks cancels it with interruption and then clears it.
     */
    public Future downloadFuture;
    /**
     * Null while the provider list is shown; every file and drive screen reads its provider from
     * here.
     */
    public CloudProvider currentProvider;
    /**
     * Path from the root to the current folder as (id, name) pairs; the last pair is the folder
     * being listed, and a count above 1 means back goes to the parent.
     */
    public final NodeStack folderStack = new NodeStack();
    /**
     * Blank means the list is on its first page, so showFiles hides the first-page button.
     */
    public String nextCursor = "";
    /**
     * Token for the next page; when blank, showFiles shows no next-page button.
     */
    public String nextPageToken = "";
    /**
     * CloudNode entries of the page on screen; onSaveInstanceState serializes them to JSON when
     * the list has loaded.
     */
    public List nodes = EmptyList.INSTANCE;
    /**
     * Provider whose login is in progress, kept across recreation through the bundle so
     * onActivityResult can fall back to it when the result has no provider extra.
     */
    public CloudProvider pendingLoginProvider;
    /**
     * APK waiting for the install-unknown-apps permission; onResume opens it once the permission
     * is granted.
     */
    public File pendingApkFile;
    /**
     * Which top-level screen is built; onSaveInstanceState stores its name and onCreate restores
     * file lists only for "FILES".
     */
    public Screen screen = Screen.PROVIDERS;
    /**
     * PageEntry snapshots of the screens under the visible sub-page; the entry at head is the
     * bottom one, which holds the top-level screen.
     */
    public final NodeStack pageStack = new NodeStack();
    /**
     * True only after showFiles has built the list, so a list still loading is not saved as empty.
     */
    public boolean fileListLoaded;
    /**
     * Set when the pending download was cancelled; while true, leaving the download page does not
     * cancel the transfer again.
     */
    public boolean pendingOpenCancelled;
    /**
     * File id of the download shown on the download page; blank means no download page is active.
     */
    public String pendingOpenId = "";
    /**
     * Status view of the download page; comparing it by identity with getStatusView() tells
     * whether the download page is the visible page.
     */
    public TextView pendingOpenStatusView;
    public ProgressBar downloadProgressBar;
    public TextView cancelButtonView;
    public TextView openButtonView;
    public TextView downloadStatusView;
    public File downloadedFile;
    public String pendingOpenName = "";
    public long pendingOpenSize;
    public String lastDownloadId = "";
    public CloudProvider pendingOpenProvider;
    /**
     * While true, back finishes the activity and a saved pending download is not reopened.
     */
    public boolean showingGuide;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on resume and removed on pause and destroy; onResume removes it before posting so
     * only one copy is queued.
     */
    public final PollTask refreshTask = new PollTask(0, this);


    @Override public final void onCreate(Bundle savedInstanceState) {
        // Starts empty so a bundle without parent names gives every folder the default name.
        List savedNames = EmptyList.INSTANCE;
        super.onCreate(savedInstanceState);
        Context applicationContext = getApplicationContext();
        getSharedPreferences("cloud_drive_credentials", MODE_PRIVATE);
        // Reads the signed-in session to decide which account the saved state belongs to.
        AccountSession account = new SessionStore(Objects.requireNonNull(applicationContext)).currentSession();
        accountId = account != null ? account.user.id : 0L;
        String savedLoginName = savedInstanceState != null ? savedInstanceState.getString("loginProvider") : null;
        CloudProvider savedLoginProvider = null;
        if (savedLoginName != null) {
            try {
                savedLoginProvider = CloudTransferJobs.parseProvider(savedLoginName);
            } catch (Throwable ignored) {
                // 无法识别的网盘名称按未保存处理
            }
        }
        String savedProviderName = savedInstanceState != null ? savedInstanceState.getString("provider") : null;
        CloudProvider savedProvider = null;
        if (savedProviderName != null) {
            try {
                savedProvider = CloudTransferJobs.parseProvider(savedProviderName);
            } catch (Throwable ignored) {
                // 无法识别的网盘名称按未保存处理
            }
        }
        pendingLoginProvider = savedLoginProvider;
        // Restoring needs a bundle, a known provider, the same account id, and credentials still
        // stored for that provider; failing any of these shows the provider list.
        if (savedProvider == null || savedInstanceState == null || savedInstanceState.getLong("account") != accountId || new AccountRepo(this, MODE_PRIVATE).credentials(savedProvider) == null) {
            showProviders();
        } else if ("FILES".equals(savedInstanceState.getString("screen"))) {
            currentProvider = savedProvider;
            // Parent ids and names are parallel lists written by onSaveInstanceState in folder
            // order.
            List savedIds = savedInstanceState.getStringArrayList("parentIds");
            if (savedIds == null) savedIds = EmptyList.INSTANCE;
            ArrayList<String> names = savedInstanceState.getStringArrayList("parentNames");
            if (names != null) savedNames = names;
            for (int i = 0; i < savedIds.size(); i++) {
                // A name list shorter than the id list fills the rest with the default name, so
                // three ids and one name give two folders with the default title.
                folderStack.addLast(new Pair(savedIds.get(i), i < savedNames.size() ? savedNames.get(i) : "\u5168\u90e8\u6587\u4ef6"));
            }
            // An empty path still gets the provider's root, so loadFiles and showFiles always have
            // a current folder.
            if (folderStack.isEmpty()) folderStack.addLast(new Pair(savedProvider.rootId, "\u5168\u90e8\u6587\u4ef6"));
            // Null becomes "" because showFiles decides on the paging buttons with
            // StringHelpers.isBlank.
            nextCursor = savedInstanceState.getString("cursor") != null ? savedInstanceState.getString("cursor") : "";
            nextPageToken = savedInstanceState.getString("next") != null ? savedInstanceState.getString("next") : "";
            // Rebuilds the node list from its JSON; any parse error leaves restored null and the
            // list is fetched again instead.
            String json = savedInstanceState.getString("nodes");
            List restored = null;
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    ArrayList<CloudNode> list = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);
                        String id = entry.getString("id");
                        String name = entry.getString("name");
                        boolean folder = entry.getBoolean("folder");
                        // id, name and folder are required and throw when missing, while size,
                        // path and sha1 default through the opt getters.
                        list.add(new CloudNode(entry.optLong("size"), id, name, entry.optString("path"), entry.optString("sha1"), folder));
                    }
                    restored = list;
                } catch (Throwable ignored) { restored = null; }
            }
            if (restored != null) {
                nodes = restored;
                showFiles();
                // The saved offset is handed to a task posted on the scroll view, so it runs after
                // the rebuilt list rather than inside onCreate.
                final int scrollY = savedInstanceState.getInt("filesScrollY");
                scrollView.post(new MainThreadTask(scrollY, 1, scrollView));
            } else {
                loadFiles();
            }
        } else {
            // Any other saved screen with valid credentials reopens the provider's home page.
            showDrive(savedProvider);
        }
        String apk = savedInstanceState != null ? savedInstanceState.getString("pendingApk") : null;
        pendingApkFile = apk != null ? new File(apk) : null;
        // The guide is pushed as a sub-page over the screen built above, so it shows first while
        // that screen waits underneath.
        if (!getSharedPreferences("first_use_guides", MODE_PRIVATE).getBoolean("CLOUD", false)) {
            showingGuide = true;
            showPage("\u4e91\u76d8\u6587\u4ef6 \u00b7 Sync PRO", "\u9996\u6b21\u4f7f\u7528\u8bf4\u660e \u00b7 \u4e0a\u4e0b\u6ed1\u52a8\u9605\u8bfb", null);
            addInfoRow("\u4f7f\u7528\u65b9\u6cd5",
                    "\u9009\u62e9\u963f\u91cc\u4e91\u76d8\u3001\u5938\u514b\u7f51\u76d8\u6216\u767e\u5ea6\u7f51\u76d8\uff0c\u624b\u8868\u663e\u793a\u5b98\u65b9\u767b\u5f55\u4e8c\u7ef4\u7801\uff0c\u7528\u5bf9\u5e94\u624b\u673a\u7f51\u76d8 App \u626b\u7801\u5e76\u786e\u8ba4\u3002\u767b\u5f55\u6210\u529f\u540e\u52a0\u5bc6\u4fdd\u5b58\u5230\u672c\u673a\u5e76\u81ea\u52a8\u8fdb\u5165\u7f51\u76d8\u4e3b\u9875\uff0c\u63d0\u4f9b\u67e5\u770b\u6587\u4ef6\u548c\u9000\u51fa\u8d26\u53f7\uff1b\u4e0b\u6b21\u9009\u62e9\u8be5\u7f51\u76d8\u65e0\u9700\u91cd\u590d\u626b\u7801\u3002\u4e8c\u7ef4\u7801\u8fc7\u671f\u53ef\u5237\u65b0\u3002\u70b9\u51fb\u6587\u4ef6\u9ed8\u8ba4\u4e0b\u8f7d\u5e76\u6253\u5f00\uff0c\u957f\u6309\u8fdb\u5165\u8be6\u60c5\uff0c\u53ef\u91cd\u547d\u540d\u6216\u79fb\u81f3\u56de\u6536\u7ad9\u3002\u8bfb\u53d6\u6587\u4ef6\u5217\u8868\u65f6\u663e\u793a\u52a0\u8f7d\u52a8\u753b\u3002\u8be6\u60c5\u3001\u8f93\u5165\u3001\u786e\u8ba4\u548c\u4e0b\u8f7d\u8fdb\u5ea6\u5747\u4e3a\u5e94\u7528\u5185\u9875\u9762\uff0c\u4e0a\u4e0b\u6ed1\u52a8\u67e5\u770b\uff0c\u53d6\u6d88\u6216\u8fd4\u56de\u56de\u5230\u4e0a\u4e00\u9875\u3002\u4e0b\u8f7d\u9875\u4f1a\u63d0\u793a\u7f51\u76d8\u5b98\u65b9\u9650\u901f\u53ef\u80fd\u5bfc\u81f4\u901f\u5ea6\u8fc7\u6162\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002\u9000\u51fa\u4e0b\u8f7d\u9875\u4f1a\u53d6\u6d88\u4efb\u52a1\u5e76\u6e05\u7406\u4e34\u65f6\u6587\u4ef6\u3002\u9000\u51fa\u8d26\u53f7\u6e05\u9664\u8be5\u7f51\u76d8\u7684\u672c\u673a\u767b\u5f55\u72b6\u6001\uff0c\u4fdd\u7559\u5df2\u4e0b\u8f7d\u6587\u4ef6\u3002\u4e0b\u8f7d\u4fdd\u5b58\u5230\u5171\u4eab\u5b58\u50a8\u7684 /download/sync/yun\u3002\u7f51\u76d8\u901f\u5ea6\u3001\u9a8c\u8bc1\u7801\u548c\u53ef\u7528\u529f\u80fd\u7531\u5404\u670d\u52a1\u5546\u51b3\u5b9a\u3002");
            addButton("\u6211\u77e5\u9053\u4e86", true, new DriveAction(this, 0));
            addButton("\u8fd4\u56de", false, new DriveAction(this, 5));
        }
        String pendingId = savedInstanceState != null ? savedInstanceState.getString("pendingOpenId") : null;
        if (pendingId == null) pendingId = "";
        String pendingProviderName = savedInstanceState != null ? savedInstanceState.getString("pendingOpenProvider") : null;
        CloudProvider pendingProvider = null;
        if (pendingProviderName != null) {
            try {
                pendingProvider = CloudTransferJobs.parseProvider(pendingProviderName);
            } catch (Throwable ignored) {
                // 无法识别的网盘名称按未保存处理
            }
        }
        // The download page is rebuilt only when the transfer service still reports the same file
        // id and no guide covers it; otherwise the pending download is dropped.
        if (!StringHelpers.isBlank(pendingId) && pendingProvider != null && Objects.equals(CloudTransferService.transferState.fileId, pendingId) && !showingGuide) {
            String pendingName = savedInstanceState != null ? savedInstanceState.getString("pendingOpenName") : null;
            startDownloadAndOpen(pendingId, pendingProvider, pendingName == null ? "" : pendingName, savedInstanceState != null ? savedInstanceState.getLong("pendingOpenSize") : 0L);
        }
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // Providers are stored by enum name and read back with CloudTransferJobs.parseProvider.
        outState.putString("provider", currentProvider != null ? currentProvider.name() : null);
        outState.putString("loginProvider", pendingLoginProvider != null ? pendingLoginProvider.name() : null);
        outState.putLong("account", accountId);
        outState.putString("screen", screen.name());
        ArrayList<String> ids = new ArrayList<String>(), names = new ArrayList<String>();
        // Saves the folder path as two parallel string lists, in order from root to current
        // folder.
        for (Object item : folderStack) {
            Pair pair = (Pair) item;
            ids.add((String) pair.first);
            names.add((String) pair.second);
        }
        outState.putStringArrayList("parentIds", ids);
        outState.putStringArrayList("parentNames", names);
        outState.putString("cursor", nextCursor);
        outState.putString("next", nextPageToken);
        // Nodes are saved only for a loaded file list; otherwise onCreate finds no "nodes" key and
        // reloads the list.
        if (screen == Screen.FILES && fileListLoaded) {
            final JSONArray array = new JSONArray();
                for (Object node : nodes) {
                    array.put(((CloudNode) node).toJson());
                }
            outState.putString("nodes", array.toString());
            // 栈底页面保存的是文件列表本身的滚动位置
            PageEntry bottom = (PageEntry) (pageStack.isEmpty() ? null : pageStack.elements[pageStack.head]);
            outState.putInt("filesScrollY", bottom != null ? bottom.state.scrollY : scrollView.getScrollY());
        }
        outState.putString("pendingApk", pendingApkFile == null ? null : pendingApkFile.getAbsolutePath());
        outState.putString("pendingOpenId", pendingOpenId);
        outState.putString("pendingOpenProvider", pendingOpenProvider != null ? pendingOpenProvider.name() : null);
        outState.putString("pendingOpenName", pendingOpenName);
        outState.putLong("pendingOpenSize", pendingOpenSize);
        super.onSaveInstanceState(outState);
    }

    @Override public final void onResume() {
        super.onResume();
        Context applicationContext = getApplicationContext();
        getSharedPreferences("cloud_drive_credentials", MODE_PRIVATE);
        AccountSession account = new SessionStore(Objects.requireNonNull(applicationContext)).currentSession();
        long id = account != null ? account.user.id : 0L;
        // A different signed-in account invalidates everything shown, so the provider list is
        // rebuilt.
        if (id != accountId) {
            accountId = id;
            showProviders();
        }
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.post(refreshTask);
        // Clears the pending APK before opening it, so a failure shows the error once and is not
        // retried on every resume.
        if (pendingApkFile != null && getPackageManager().canRequestPackageInstalls()) {
            File apk = pendingApkFile;
            pendingApkFile = null;
            try {
                openFile(apk);
            } catch (Throwable e) {
                getStatusView().setText(ErrorMessages.describe(e));
            }
        }
    }

    @Override public final void onPause() {
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override public final void onDestroy() {
        // This is the same check as in resetState and popPage. The transfer is only cancelled when
        // the download page is the visible page, wasn't already cancelled and has a file id, and
        // not when the screen is only recreated, so onCreate can re-enter the running download.
        if (!isChangingConfigurations() && statusView != null && pendingOpenStatusView == getStatusView() && !pendingOpenCancelled && !StringHelpers.isBlank(pendingOpenId)) {
            if (CloudTransferService.transferState.active) {
                CloudTransferJobs.cancelTransfer(this);
            }
        }
        cancelTasks();
        pageStack.clear();
        executor.shutdownNow();
        mainHandler.removeCallbacks(refreshTask);
        super.onDestroy();
    }

    public final void startLogin(CloudProvider provider) {
        // Login is refused while a transfer is running, since resetting state here could cancel
        // it.
        if (CloudTransferService.transferState.active) {
            getStatusView().setText("\u8bf7\u5148\u5b8c\u6210\u6216\u53d6\u6d88\u4f20\u8f93");
            return;
        }
        // Clears sub-pages and pending download state, then cancels work, before the login
        // activity takes over.
        resetState();
        cancelTasks();
        pendingLoginProvider = provider;
        startActivityForResult(new Intent(this, CloudDriveLoginActivity.class).putExtra("provider", provider.name()), REQ_LOGIN);
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOGIN) {
            String name = data != null ? data.getStringExtra("provider") : null;
            CloudProvider provider = null;
            if (name != null) {
                try {
                    provider = CloudTransferJobs.parseProvider(name);
                } catch (Throwable ignored) {
                    // 无法识别时退回到发起登录的网盘
                }
            }
            // Without a usable provider extra, the provider that started the login is used.
            if (provider == null) provider = pendingLoginProvider;
            pendingLoginProvider = null;
            // The drive opens only when the login returned OK and credentials are now stored for
            // the provider; every other outcome shows the provider list.
            if (resultCode == RESULT_OK && provider != null && new AccountRepo(this, MODE_PRIVATE).credentials(provider) != null) showDrive(provider);
            else showProviders();
        }
    }

    /**
     * Opens a downloaded file. The types the reader shows go to ReaderActivity, an APK is handled
     * as one, and anything else gets an in-app page listing other apps that can view it.
     * Unreadable files only produce a toast.
     */
    public final void openFile(File file) {
        // Only a readable regular file in public storage is opened; anything else falls through to
        // the toast at the end.
        if (file.isFile() && file.canRead() && StorageUtils.isPublicStorage(file)) {
            FileType fileType = FileTypeDetector.INSTANCE.detect(file);
            String mimeType = fileType.mimeType;
            // The file is shared through the app's FileProvider with authority packageName +
            // ".files", and each intent grants read access to the URI.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            DocumentType category = fileType.category;
            if (category == DocumentType.IMAGE || category == DocumentType.TEXT || category == DocumentType.PDF
                    || category == DocumentType.OPEN_XML || category == DocumentType.AUDIO || category == DocumentType.VIDEO) {
                Intent viewIntent = new Intent(this, ReaderActivity.class)
                        .setDataAndType(uri, mimeType)
                        .putExtra("display_name", file.getName())
                        .putExtra("return_to_caller", true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Pops every sub-page before leaving, so returning to the activity shows the
                // top-level screen.
                while (popPage()) {}
                startActivity(viewIntent);
            } else if (category == DocumentType.APK) {
                // An archive the package manager cannot parse is rejected before any install step.
                if (getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0) == null) {
                    Toaster.show("\u4e0d\u662f\u6709\u6548\u7684 APK \u5b89\u88c5\u5305");
                } else if (!getPackageManager().canRequestPackageInstalls()) {
                    // Remembered so onResume can open it after the user grants install permission
                    // in settings.
                    pendingApkFile = file;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    while (popPage()) {}
                    startActivity(intent);
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    while (popPage()) {}
                    startActivity(viewIntent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Handlers inside this app are filtered out, so only other apps are offered.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                List<ResolveInfo> filtered = new ArrayList<>();
                for (ResolveInfo resolveInfo : list) {
                    if (!Objects.equals(resolveInfo.activityInfo.packageName, getPackageName())) filtered.add(resolveInfo);
                }
                list = filtered;
                if (list.isEmpty()) {
                    intent.setDataAndType(uri, "*/*");
                    list = getPackageManager().queryIntentActivities(intent, 0);
                    List<ResolveInfo> fallback = new ArrayList<>();
                    for (ResolveInfo resolveInfo : list) {
                        if (!Objects.equals(resolveInfo.activityInfo.packageName, getPackageName())) fallback.add(resolveInfo);
                    }
                    list = fallback;
                }
                Set<String> seen = new HashSet<>();
                List<ResolveInfo> unique = new ArrayList<>();
                for (ResolveInfo resolveInfo : list) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    // Keeps the first entry for each package/activity pair.
                    if (seen.add(activityInfo.packageName + "/" + activityInfo.name)) {
                        unique.add(resolveInfo);
                    }
                }
                // At most 20 apps are listed.
                list = CollectionUtils.take(unique, 20);
                showPage("\u6253\u5f00\u6587\u4ef6", list.isEmpty() ? "\u6ca1\u6709\u627e\u5230\u53ef\u4ee5\u6253\u5f00\u6b64\u6587\u4ef6\u7684\u5e94\u7528" : "\u9009\u62e9\u5df2\u5b89\u88c5\u7684\u5e94\u7528", null);
                addInfoRow("\u6587\u4ef6", file.getName());
                for (ResolveInfo resolveInfo : list) {
                    CharSequence label = resolveInfo.loadLabel(getPackageManager());
                    // Each button launches the same view intent with the chosen app's resolve
                    // info.
                    addButton(label.toString(), false, new ActionTask2(this, intent, resolveInfo, 4));
                }
                addButton("\u8fd4\u56de", false, new DriveAction(this, 15));
            }
            return;
        }
        Toaster.show("\u4e0b\u8f7d\u6587\u4ef6\u4e0d\u53ef\u8bfb\u53d6");
    }

    @Override public final void onBackPressed() {
        handleBack();
    }

    public final void handleBack() {
        // The guide is the first thing shown, so back from it leaves the activity.
        if (showingGuide) {
            finish();
            return;
        }
        // Sub-pages are closed first; only with none open does back change the top-level screen.
        if (popPage()) return;
        cancelTasks();
        CloudProvider provider = currentProvider;
        if (screen == Screen.DRIVE) {
            showProviders();
        } else if (screen == Screen.FILES && provider != null && folderStack.count > 1) {
            folderStack.removeLast();
            nextCursor = "";
            loadFiles();
        } else if (provider != null) {
            showDrive(provider);
        } else if (screen == Screen.SEARCH) {
            showProviders();
        } else {
            finish();
        }
    }

    public final void showProviders() {
        resetState();
        cancelTasks();
        currentProvider = null;
        folderStack.clear();
        screen = Screen.PROVIDERS;
        downloadStatusView = null;
        showPlaceholder("\u4e91\u76d8", "Sync PRO \u00b7 \u963f\u91cc / \u5938\u514b / \u767e\u5ea6", null);
        // Builds one card per provider in enum order, then fixed cards after them.
        EnumEntryIterator iterator = new EnumEntryIterator(CloudProvider.entries);
        while (iterator.hasNext()) {
            CloudProvider provider = (CloudProvider) iterator.next();
            JSONObject credentials = new AccountRepo(this, MODE_PRIVATE).credentials(provider);
            String title = provider.title;
            String label;
            // optString returns a string even for a missing key, so stored credentials always take
            // this branch and a blank label gets the default text.
            if (credentials != null && (label = credentials.optString("label")) != null) {
                if (StringHelpers.isBlank(label)) label = "\u5df2\u767b\u5f55";
            } else {
                label = "\u624b\u673a\u626b\u7801\u767b\u5f55 \u00b7 \u51ed\u636e\u4fdd\u5b58\u5230\u672c\u673a";
            }
            buildCard(title, label, new ProviderAction(this, provider, 0));
        }
        buildCard("PRO \u6743\u76ca", "\u767b\u5f55\u8d26\u53f7 \u00b7 \u67e5\u770b\u4f1a\u5458", new DriveAction(this, 16));
        buildCard("\u8fd4\u56de", "Sync \u6587\u4ef6\u4e3b\u9875", new DriveAction(this, 1));
    }

    public final void showDrive(CloudProvider provider) {
        // resetState runs first, so an open download page is cancelled even when the credentials
        // turn out to be missing.
        resetState();
        JSONObject credentials = new AccountRepo(this, MODE_PRIVATE).credentials(provider);
        if (credentials == null) {
            showProviders();
            return;
        }
        cancelTasks();
        currentProvider = provider;
        // Clearing the path and nodes makes the next loadFiles start at the provider's root.
        folderStack.clear(); nodes = EmptyList.INSTANCE;
        screen = Screen.DRIVE;
        downloadStatusView = null;
        String label = credentials.optString("label");
        showPlaceholder(provider.title, StringHelpers.isBlank(label) ? "\u5df2\u767b\u5f55" : label, null);
        getStatusView().setPadding(0, dpToPx(4), 0, dpToPx(6));
        buildCard("\u67e5\u770b\u6587\u4ef6", "", new ProviderAction(this, provider, 4)).setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        buildCard("\u9000\u51fa\u8d26\u53f7", "", new ProviderAction(this, provider, 5)).setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
    }

    public final void loadFiles() {
        CloudProvider provider = currentProvider;
        if (provider == null) return;
        resetState();
        downloadStatusView = null;
        // 取目录栈最后一项（当前目录）
        Pair last = folderStack.isEmpty() ? null : (Pair) folderStack.elements[folderStack.wrapIndex(folderStack.getCount() - 1 + folderStack.head)];
        String parentId;
        // A missing pair or a null id lists the provider's root folder.
        if (last == null || (parentId = (String) last.first) == null) parentId = provider.rootId;
        screen = Screen.FILES;
        // The list is not saved until showFiles marks it loaded.
        fileListLoaded = false;
        showPlaceholder(provider.title, "\u6b63\u5728\u8bfb\u53d6\u6587\u4ef6\u2026", null);
        ProgressBar bar = new ProgressBar(this);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(CloudUiActivity.colorAccent));
        bar.setContentDescription("\u52a0\u8f7d\u4e2d");
        // Stored in the progressBar field so a page pushed during loading snapshots it with the
        // rest of the views.
        progressBar = bar;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(58), dpToPx(58));
        params.topMargin = dpToPx(8);
        params.bottomMargin = dpToPx(12);
        getContentLayout().addView(progressBar, params);
        buildCard("\u91cd\u65b0\u767b\u5f55", "\u767b\u5f55\u8fc7\u671f\u65f6\u91cd\u65b0\u83b7\u53d6\u6388\u6743", new ProviderAction(this, provider, 6));
        buildCard("\u53d6\u6d88", "\u8fd4\u56de\u7f51\u76d8\u4e3b\u9875", new ProviderAction(this, provider, 7));
        ResultHandler loader = new ResultHandler(this, provider, parentId, 2);
        LoadCallback callback = new LoadCallback(4, this);
        // Cancelling after the placeholder is built and before reading generation means the
        // captured value is the one cancelTasks just set.
        cancelTasks();
        int currentGeneration = generation;
        // The loader fetches the folder for parentId and the callback receives the result; both
        // run through checkAccess wrapped in a RetryTask carrying the generation.
        checkAccess(new RetryTask(currentGeneration, this, loader, callback));
    }

    public final void showFiles() {
        CloudProvider provider = currentProvider;
        if (provider == null) return;
        resetState();
        downloadStatusView = null;
        screen = Screen.FILES;
        fileListLoaded = true;
        String title = provider.title;
        // The subtitle is the current folder's name, or the default when the path is empty or has
        // no name.
        Pair last = folderStack.isEmpty() ? null : (Pair) folderStack.elements[folderStack.wrapIndex(folderStack.getCount() - 1 + folderStack.head)];
        String subtitle;
        if (last == null || (subtitle = (String) last.second) == null) subtitle = "\u5168\u90e8\u6587\u4ef6";
        showPlaceholder(title, subtitle, null);
        if (nodes.isEmpty()) getStatusView().setText("\u6b64\u6587\u4ef6\u5939\u4e3a\u7a7a");
        for (Object item : nodes) {
            CloudNode node = (CloudNode) item;
            // Folders get a folder emoji and a folder label, and files get their formatted size;
            // tapping runs CloudNodeAction and long press runs FileItemLongClickListener.
            buildCard((node.isFolder ? "\ud83d\udcc1 " : "") + node.name, node.isFolder ? "\u6587\u4ef6\u5939" : formatSize(node.size), new CloudNodeAction(this, node, provider))
                    .setOnLongClickListener(new FileItemLongClickListener(this, node, provider));
        }
        // The next-page card appears only when the listing returned a token.
        if (!StringHelpers.isBlank(nextPageToken)) buildCard("\u4e0b\u4e00\u9875", "\u6bcf\u9875\u6700\u591a 200 \u4e2a", new DriveAction(this, 6));
        // A non-blank cursor means this is not the first page, so a card to jump back is added.
        if (!StringHelpers.isBlank(nextCursor)) CloudUiActivity.buildCardSimple(this, "\u56de\u5230\u7b2c\u4e00\u9875", new DriveAction(this, 7));
        CloudUiActivity.buildCardSimple(this, "\u5237\u65b0", new DriveAction(this, 8));
        // The back card's subtitle reflects whether back goes to a parent folder or to the
        // provider home page.
        buildCard("\u8fd4\u56de", folderStack.count > 1 ? "\u4e0a\u7ea7\u6587\u4ef6\u5939" : "\u7f51\u76d8\u4e3b\u9875", new DriveAction(this, 9));
    }

    public static String formatSize(long size) {
        // Below 1024 the exact byte count is shown; 1023 gives "1023 B".
        if (size < 1024) return size + " B";
        else return size < 1024 * 1024 ? String.format("%.1f KB", size / 1024.0) : size < 1024 * 1024 * 1024 ? String.format("%.1f MB", size / (1024.0 * 1024)) : String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
    }

    public final void showNodeActions(CloudProvider provider, CloudNode node) {
        // Access counts as granted with all-files access on Android R and later, or, on legacy
        // storage or before Q, when the external storage root can be listed.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) && 
                Environment.getExternalStorageDirectory().listFiles() != null;
        if (!granted) {
            getStatusView().setText("\u8bf7\u6388\u4e88\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\u540e\u91cd\u8bd5");
            // Legacy storage uses the runtime read and write permissions; the result arrives under
            // PERM_IMPORT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_IMPORT);
                return;
            }
            boolean opened;
            try {
                // On scoped storage the all-files access settings page is opened; if that fails,
                // the app details page is tried as a fallback.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
                opened = true;
            } catch (Throwable e) {
                opened = false;
            }
            if (!opened) {
                getStatusView().setText("\u7cfb\u7edf\u672a\u63d0\u4f9b\u5b8c\u6574\u5b58\u50a8\u6388\u6743\u5165\u53e3\uff0c\u8bf7\u5728\u5e94\u7528\u8be6\u60c5\u68c0\u67e5\u6743\u9650");
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                } catch (Throwable ignored) {
                    // 没有应用详情页时只保留上面的提示
                }
            }
            return;
        }
        File cached;
        try {
            // Looks for an earlier download in the public folder and the app's private folder for
            // this account; any error counts as not cached.
            cached = new FileCache(new File(Environment.getExternalStorageDirectory(), "download/sync/yun"), new File(getFilesDir(), "cloud-downloads"), accountId).findCachedFile(provider, node);
        } catch (Throwable e) {
            cached = null;
        }
        if (cached == null) {
            // Without a cached copy the download starts right away and no detail page is shown.
            startDownload(provider, node);
            return;
        }
        String name = node.name;
        DocumentType kind = FileTypeDetector.INSTANCE.detectByName(name, null, false).category;
        // The icon is chosen from the file name alone, with a generic document icon for every
        // other category.
        int icon = kind == DocumentType.IMAGE ? com.cyvevel.sync.R.drawable.ic_image : kind == DocumentType.APK ? com.cyvevel.sync.R.drawable.ic_apk : kind == DocumentType.AUDIO ? com.cyvevel.sync.R.drawable.ic_audio : com.cyvevel.sync.R.drawable.ic_document;
        showPage(name, "\u672c\u5730\u5df2\u4e0b\u8f7d", icon);
        addInfoRow("\u5927\u5c0f", formatSize(cached.length()));
        addInfoRow("\u672c\u5730\u8def\u5f84", cached.getAbsolutePath());
        addButton("\u6253\u5f00\u672c\u5730\u6587\u4ef6", true, new ActionTask(6, this, cached));
        // Re-downloading goes through CloudNodeAction even though a local copy exists.
        addButton("\u91cd\u65b0\u4e0b\u8f7d", false, new CloudNodeAction(this, provider, node, 1));
        addButton("\u8fd4\u56de", false, new DriveAction(this, 11));
    }

    public final void startDownload(CloudProvider provider, CloudNode node) {
        try {
            // The request names the mode, the provider by enum name, and the node as JSON; put can
            // throw the checked JSONException.
            JSONObject request = new JSONObject().put("mode", "download").put("provider", provider.name())
                    .put("node", node.toJson());
            CloudNameCheck callback = new CloudNameCheck(this, provider, node, 1);
            checkAccess(new ActionTask2(this, request, callback, 3));
        } catch (Throwable e) {
            // Rethrows unchanged as an unchecked exception, since this method declares none.
            throw sneakyThrow(e);
        }
    }

    public final void startDownloadAndOpen(String id, CloudProvider provider, String name, long size) {
        // The page is pushed first, so getStatusView() below returns this page's status view and
        // not the list's.
        showPage("\u4e0b\u8f7d\u5e76\u6253\u5f00", "\u6b63\u5728\u51c6\u5907\u4e0b\u8f7d\u2026", null);
        pendingOpenId = id;
        pendingOpenProvider = provider;
        pendingOpenName = name;
        lastDownloadId = id;
        pendingOpenCancelled = false;
        downloadedFile = null;
        pendingOpenSize = size;
        // Both status fields point at this page; resetState, popPage and onDestroy compare
        // pendingOpenStatusView with the visible one to decide whether to cancel the transfer.
        pendingOpenStatusView = getStatusView();
        downloadStatusView = getStatusView();

        downloadProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        downloadProgressBar.setIndeterminate(false);
        // The bar runs from 0 to 1000, so progress has one-tenth-percent steps.
        downloadProgressBar.setMax(1000);
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setProgressTintList(ColorStateList.valueOf(CloudUiActivity.colorAccent));
        downloadProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(CloudUiActivity.colorSurface));
        downloadProgressBar.setContentDescription("\u4e0b\u8f7d\u8fdb\u5ea6 0%");
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(12));
        progressParams.topMargin = dpToPx(12);
        progressParams.bottomMargin = dpToPx(16);
        getContentLayout().addView(downloadProgressBar, progressParams);

        addInfoRow("\u6587\u4ef6", name);
        addInfoRow("\u4e0b\u8f7d\u63d0\u793a", "\u5982\u9047\u901f\u5ea6\u8fc7\u6162\uff0c\u53ef\u80fd\u56e0\u7f51\u76d8\u5b98\u65b9\u9650\u901f\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85");
        addInfoRow("\u7eed\u4f20\u63d0\u793a", "\u652f\u6301\u65ad\u70b9\u7eed\u4f20\u65f6\uff0c\u8fd4\u56de\u540e\u4fdd\u7559\u7f13\u5b58\uff0c\u4e0b\u6b21\u7ee7\u7eed\u4e0b\u8f7d\u3002");

        TextView openButton = addButton("\u6253\u5f00\u6587\u4ef6", true, new DriveAction(this, 2));
        // The open button starts hidden; openButtonView keeps the reference so other code can
        // reach it.
        openButton.setVisibility(View.GONE);
        openButtonView = openButton;

        cancelButtonView = addButton("\u53d6\u6d88\u4e0b\u8f7d", false, new DriveAction(this, 3));
        addButton("\u8fd4\u56de", false, new DriveAction(this, 4));
    }

    public final void hideKeyboard() {
        View current = getCurrentFocus();
        // Does nothing when no view has focus or the focused view has no window token.
        if (current != null) {
            IBinder token = current.getWindowToken();
            if (token != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(token, 0);
            }
        }
    }

    public final void resetState() {
        // Runs the same check as popPage before the fields below are wiped, so a running download
        // on the visible page is cancelled.
        if (statusView != null && pendingOpenStatusView == getStatusView() && !pendingOpenCancelled && !StringHelpers.isBlank(pendingOpenId)) {
            if (CloudTransferService.transferState.active) {
                CloudTransferJobs.cancelTransfer(this);
            }
        }
        hideKeyboard();
        // Drops all page snapshots without restoring them; the caller builds the next screen
        // itself.
        pageStack.clear();
        showingGuide = false;
        pendingOpenId = "";
        pendingOpenProvider = null;
        pendingOpenName = "";
        pendingOpenStatusView = null;
        cancelButtonView = null;
        openButtonView = null;
        downloadedFile = null;
        lastDownloadId = "";
        downloadProgressBar = null;
        pendingOpenSize = 0;
    }

    public final boolean popPage() {
        // false tells handleBack that no sub-page was open.
        if (pageStack.isEmpty()) return false;
        // Leaving the download page cancels a running transfer unless it was already cancelled,
        // then clears that page's references.
        if (statusView != null && pendingOpenStatusView == getStatusView()) {
            // 离开下载页时取消仍在进行的传输
            if (!pendingOpenCancelled && !StringHelpers.isBlank(pendingOpenId)) {
                if (CloudTransferService.transferState.active) {
                    CloudTransferJobs.cancelTransfer(this);
                }
            }
            pendingOpenId = "";
            pendingOpenStatusView = null;
            cancelButtonView = null;
            openButtonView = null;
            downloadedFile = null;
            downloadProgressBar = null;
        }
        cancelTasks();
        hideKeyboard();
        // Restores the views and layout fields captured by showPage and makes that root the
        // content view again.
        PageEntry page = (PageEntry) pageStack.removeLast();
        PageState state = page.state;
        rootLayout = state.root;
        contentLayout = state.content;
        statusView = state.statusView;
        progressBar = state.progressBar;
        scrollView = state.scrollView;
        setContentView(rootLayout);
        final int scrollY = state.scrollY;
        // The saved offset is handed to a task posted on the restored scroll view, so it runs
        // after the view is attached again.
        scrollView.post(new MainThreadTask(scrollY, 1, scrollView));
        // Restores the download status view that was current when this page was pushed.
        downloadStatusView = page.savedOtherStatusView;
        return true;
    }

    public final void cancelTasks() {
        // Changes generation, so loadFiles and similar calls capture a fresh value after each
        // cancel.
        generation++;
        // Disconnecting the open connection and interrupting the future both run before the
        // references are cleared.
        if (connection != null && connection.connection != null) connection.connection.disconnect();
        if (downloadFuture != null) downloadFuture.cancel(true);

        connection = null;
        downloadFuture = null;
    }

    public final void showPage(String title, String summary, Integer faviconRes) {
        cancelTasks();
        hideKeyboard();
        // This snapshots the current views and scroll offset together with downloadStatusView, so popPage
        // can restore the page exactly.
        PageState state = new PageState(rootLayout, getContentLayout(), getStatusView(), progressBar, scrollView, scrollView.getScrollY());
        PageEntry entry = new PageEntry(state, downloadStatusView);
        pageStack.addLast(entry);
        // A new sub-page starts without a download status view; popPage brings back the saved one.
        downloadStatusView = null;
        showPlaceholder(title, summary, faviconRes);
    }

    /**
     * Pushes a confirmation page. The confirm button runs the given action through ActionTask;
     * cancel goes back without running it.
     */
    public final void showConfirm(String title, String message, ActionCallback action) {
        showPage(title, "\u8bf7\u786e\u8ba4\u540e\u7ee7\u7eed", null);
        addInfoRow("\u64cd\u4f5c\u8bf4\u660e", message);
        // The confirm button wraps the caller's action in ActionTask, and cancel uses a fixed
        // DriveAction.
        addButton("\u786e\u5b9a", true, new ActionTask(5, this, action));
        addButton("\u53d6\u6d88", false, new DriveAction(this, 10));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
