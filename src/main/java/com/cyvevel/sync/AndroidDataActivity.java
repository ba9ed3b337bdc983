/*
 * Browses a folder under shared storage, by default "Android/data", through a SessionStore that
 * wraps the content resolver. onCreate picks the directory and calls loadDirectory. If the store
 * can resolve that directory, a background task reads it. Otherwise showAccessHint offers a
 * tree-access request and shortcuts to already granted subfolders. requestTreeAccess and
 * onActivityResult handle the system folder picker, showEntries lists the entries in pages of 20,
 * and showEntryActions shows one entry, with the showingEntries flag deciding where Back goes.
 */
package com.cyvevel.sync;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.cyvevel.sync.core.CollectionUtils;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.DataActivityCallback;
import com.cyvevel.sync.core.ActionTask;
import com.cyvevel.sync.core.DocumentActionTask;
import com.cyvevel.sync.core.AndroidDataAction;
import com.cyvevel.sync.core.EmptyList;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.AndroidDataEntry;
import com.cyvevel.sync.core.LongClickDispatcher;
import com.cyvevel.sync.core.PathUtils;
import com.cyvevel.sync.core.ResultValue;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.StringHelpers;
import com.cyvevel.sync.core.UiStyles;
import com.cyvevel.sync.core.Unit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class AndroidDataActivity extends StorageToolActivity {
    /**
     * Created in onCreate. Each method that reads it throws through
     * Checks.throwUninitializedProperty if it is still null.
     */
    public SessionStore documents;
    /**
     * Path relative to /storage/emulated/0, as shown by the label in showAccessHint and the
     * "primary:" document id built in requestTreeAccess.
     */
    public String directory = "Android/data";
    public List entries = EmptyList.INSTANCE;
    /**
     * An offset into entries, not a page number: showEntries drops this many items and then takes
     * 20.
     */
    public int pageIndex;
    /**
     * True while a single entry's detail page is open, so onBackPressed returns to the list
     * instead of the parent folder.
     */
    public boolean showingEntries;

    @Override
    public final void onError(Throwable error) {
        // A SecurityException adds an extra re-authorize button; every error gets the two action
        // buttons below.
        if (error instanceof SecurityException) {
            addContentView(UiStyles.createRippleButton(this, "\u91cd\u65b0\u6388\u6743", true, new AndroidDataAction(this, 4)));
        }
        StorageToolActivity.createActionButton(this, "\u91cd\u8bd5", new AndroidDataAction(this, 5));
        StorageToolActivity.createActionButton(this, "\u8fd4\u56de", new AndroidDataAction(this, 6));
    }

    public final void loadDirectory() {
        // Resetting the paging state makes every newly loaded directory start on its first page
        // with the list view.
        this.showingEntries = false;
        this.pageIndex = 0;
        SessionStore sessionStore = this.documents;
        if (sessionStore != null) {
            String path = this.directory;
            path.getClass();
            // A null result means the store cannot reach this folder, so the access hint is shown
            // instead of starting a read.
            if (sessionStore.resolveDirectory(path) != null) {
                runTask("正在读取目录", new AndroidDataAction(this, 12), new DataActivityCallback(this, 0));
            } else {
                showAccessHint("Android 11 起需要单独授予目录访问权限");
            }
        } else {
            Checks.throwUninitializedProperty("documents");
            throw null;
        }
    }

    public final void showAccessHint(String message) {
        String currentDirectory = this.directory;
        // The title is the last path segment, for example "Android/data/pkg" gives "pkg"; a path
        // without '/' is used whole.
        showMessagePage(StringHelpers.substringAfterLast(currentDirectory, '/', currentDirectory), message);
        addContentView(UiStyles.createLabel(this, "/storage/emulated/0/" + this.directory, 10.0f, 24));
        addContentView(UiStyles.createRippleButton(this, "授权此目录", true, new AndroidDataAction(this, 1)));
        SessionStore sessionStore = this.documents;
        if (sessionStore != null) {
            Iterable persistedUriPermissions = sessionStore.resolver.getPersistedUriPermissions();
            persistedUriPermissions.getClass();
            // Persisted grants are filtered to read grants, mapped to paths with unconvertible
            // URIs dropped, then limited to valid paths.
            ArrayList<UriPermission> readPermissions = new ArrayList<>();
            for (Object permission : persistedUriPermissions) {
                if (((UriPermission) permission).isReadPermission()) {
                    readPermissions.add((UriPermission) permission);
                }
            }
            ArrayList<String> grantedPaths = new ArrayList<>();
            for (UriPermission permission : readPermissions) {
                Uri uri = permission.getUri();
                uri.getClass();
                String grantedPath = SessionStore.uriToPath(uri);
                if (grantedPath != null) {
                    grantedPaths.add(grantedPath);
                }
            }
            ArrayList<String> validPaths = new ArrayList<>();
            for (String grantedPath : grantedPaths) {
                if (PathUtils.isValidPath(grantedPath)) {
                    validPaths.add(grantedPath);
                }
            }
            // Offer every granted subdirectory of the current directory as a shortcut
            for (String path : (Iterable<String>) CollectionUtils.toList(new LinkedHashSet(validPaths))) {
                if (PathUtils.isChildOf(this.directory, path) && !path.equals(this.directory)) {
                    // The button label strips the current directory prefix, so with directory
                    // "Android/data" the grant "Android/data/pkg" shows as "pkg".
                    StorageToolActivity.createActionButton(this, StringHelpers.removePrefix(path, this.directory + "/"), new ActionTask(1, this, path));
                }
            }
            StorageToolActivity.createActionButton(this, "\u8fd4\u56de", new AndroidDataAction(this, 2));
            return;
        }
        Checks.throwUninitializedProperty("documents");
        throw null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1760 is the request code passed to startActivityForResult in requestTreeAccess; results
        // with any other code are ignored here.
        if (requestCode != 1760) {
            return;
        }
        // A cancelled picker or a missing result intent leaves the folder unreadable, so the hint
        // page is shown again.
        if (resultCode != RESULT_OK || intent == null) {
            showAccessHint("\u672a\u6388\u4e88\u76ee\u5f55\u6743\u9650\uff0c\u6587\u4ef6\u5185\u5bb9\u5c1a\u4e0d\u53ef\u8bfb\u53d6");
        } else {
            runTask("\u6b63\u5728\u786e\u8ba4\u6388\u6743", new ActionTask(0, this, intent), new DataActivityCallback(this, 2));
        }
    }

    @Override
    public final void onBackPressed() {
        // Any running task is cancelled before the page changes.
        cancelTask();
        if (this.showingEntries) {
            showEntries();
            return;
        }
        // The parent is the text before the last '/', or "" when there is none; for example
        // "Android/data/pkg" goes to "Android/data". If the parent is not a valid path, the
        // activity finishes.
        String parent = StringHelpers.substringBeforeLast(this.directory, '/', "");
        if (PathUtils.isValidPath(parent)) {
            this.directory = parent;
            loadDirectory();
            return;
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SessionStore sessionStore = new SessionStore();
        sessionStore.resolver = getContentResolver();
        this.documents = sessionStore;
        // Saved state wins over the "android_directory" intent extra. An invalid saved path is
        // nulled at the next check and falls straight to the default, so the intent extra is not
        // consulted.
        String requested = bundle == null ? null : bundle.getString("directory");
        if (requested == null) {
            requested = getIntent().getStringExtra("android_directory");
        }
        if (requested != null && !PathUtils.isValidPath(requested)) {
            requested = null;
        }
        if (requested == null) {
            requested = "Android/data";
        }
        this.directory = requested;
        loadDirectory();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        bundle.getClass();
        // Uses the same "directory" key that onCreate reads. Entries and pageIndex are not saved,
        // so a recreated activity reloads the folder from its first page.
        bundle.putString("directory", this.directory);
        super.onSaveInstanceState(bundle);
    }

    public final void showEntries() {
        // The list page is now visible, so Back should leave the folder rather than return here.
        this.showingEntries = false;
        String currentDirectory = this.directory;
        showMessagePage(StringHelpers.substringAfterLast(currentDirectory, '/', currentDirectory), this.directory + "\n共 " + this.entries.size() + " 项");
        StorageToolActivity.createActionButton(this, "\u8fd4\u56de", new AndroidDataAction(this, 7));
        StorageToolActivity.createActionButton(this, "\u91cd\u65b0\u8bfb\u53d6", new AndroidDataAction(this, 8));
        if (this.entries.isEmpty()) {
            addContentView(UiStyles.createLabel(this, "\u76ee\u5f55\u4e3a\u7a7a", 0.0f, 28));
        }
        // Show one page of up to 20 entries
        for (AndroidDataEntry entry : (List<AndroidDataEntry>) CollectionUtils.take(CollectionUtils.drop(this.entries, this.pageIndex), 20)) {
            // Folders show a fixed label in place of a size. A tap opens the entry's task and a
            // long press goes to LongClickDispatcher.
            StorageToolActivity.createActionButton(this, entry.name + "\n" + (entry.isDirectory() ? "文件夹" : StorageToolActivity.formatSize(entry.size)), new DocumentActionTask(entry, this)).setOnLongClickListener(new LongClickDispatcher(this, entry, 0));
        }
        // Paging trace: with 45 entries and pageIndex 20, items 20 to 39 are shown with both
        // buttons. At pageIndex 40, items 40 to 44 are shown and 60 < 45 fails, so there is no
        // next button.
        if (this.pageIndex > 0) {
            StorageToolActivity.createActionButton(this, "\u4e0a\u4e00\u9875", new AndroidDataAction(this, 9));
        }
        if (this.pageIndex + 20 < this.entries.size()) {
            StorageToolActivity.createActionButton(this, "\u4e0b\u4e00\u9875", new AndroidDataAction(this, 10));
        }
        StorageToolActivity.createActionButton(this, "\u76ee\u5f55\u6388\u6743", new AndroidDataAction(this, 11));
    }

    public final void requestTreeAccess() {
        // Holds Unit.INSTANCE on success or a Failure wrapping whatever the launch threw, so one
        // exceptionOf check covers every error.
        Object result;
        try {
            SessionStore sessionStore = this.documents;
            if (sessionStore != null) {
                String path = this.directory;
                path.getClass();
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Requests read, write, persistable and prefix grants, so the chosen tree and its
                // descendants stay accessible after a restart.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // Points the picker at this directory on the primary volume of the external
                // storage documents provider.
                intent.putExtra("android.provider.extra.INITIAL_URI", DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + path));
                startActivityForResult(intent, 1760);
                result = Unit.INSTANCE;
            } else {
                Checks.throwUninitializedProperty("documents");
                throw null;
            }
        } catch (Throwable error) {
            result = new Failure(error);
        }
        // Any failure to launch the picker, such as a missing picker activity, falls back to the
        // access hint page.
        if (ResultValue.exceptionOf(result) != null) {
            showAccessHint("\u6b64\u7cfb\u7edf\u6ca1\u6709\u76ee\u5f55\u6388\u6743\u754c\u9762\uff0c\u65e0\u6cd5\u8bfb\u53d6\u5176\u4ed6\u5e94\u7528\u7684\u6570\u636e\u76ee\u5f55");
        }
    }

    public final void showEntryActions(AndroidDataEntry entry) {
        // Marks the detail page as open, so Back re-renders the list with its current page.
        this.showingEntries = true;
        showMessagePage(entry.name, entry.path);
        // Folders get a single enter button. Files get a size label plus open and save actions.
        if (entry.isDirectory()) {
            addContentView(UiStyles.createRippleButton(this, "\u8fdb\u5165\u6587\u4ef6\u5939", true, new DocumentActionTask(this, entry, 0)));
        } else {
            addContentView(UiStyles.createLabel(this, StorageToolActivity.formatSize(entry.size), 0.0f, 28));
            addContentView(UiStyles.createRippleButton(this, "\u6253\u5f00", true, new DocumentActionTask(this, entry, 1)));
            StorageToolActivity.createActionButton(this, "\u4fdd\u5b58\u5230\u4e0b\u8f7d", new DocumentActionTask(this, entry, 2));
        }
        StorageToolActivity.createActionButton(this, "\u8fd4\u56de", new AndroidDataAction(this, 0));
    }
}
