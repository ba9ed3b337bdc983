/*
 * Shows the device's photos and videos in a six-span grid, with tabs, album and filter modes,
 * multi-select, and a full-screen viewer overlay, all gated behind a verification step. onCreate
 * builds every view in code and then calls verifyPro. Once proVerified is set, loadMedia runs a
 * LoadTask on ioExecutor, and refreshUi captures the current lists and mode and submits a
 * FilterTask on queryExecutor. loadToken and queryToken are bumped on every new load, filter pass,
 * cancellation and destroy, and are handed to each task. Scroll state gates refreshUi, and the
 * viewer fields are either all set by showViewer or all cleared by closeViewer.
 */
package com.cyvevel.sync.gallery;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevel.sync.SwipeBackActivity;
import com.cyvevel.sync.core.LoginFlow;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.obf.ActivityAction;
import com.cyvevel.sync.obf.AlertBuilder;
import com.cyvevel.sync.obf.AlertDialog;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.obf.DelayedAction;
import com.cyvevel.sync.obf.DialogClickAction;
import com.cyvevel.sync.core.DisplaySize;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.obf.FilterTask;
import com.cyvevel.sync.obf.GalleryGrid;
import com.cyvevel.sync.obf.ImageHolder;
import com.cyvevel.sync.obf.ImageLoader;
import com.cyvevel.sync.obf.ImageTask;
import com.cyvevel.sync.obf.ItemInfo;
import com.cyvevel.sync.obf.ItemsAction;
import com.cyvevel.sync.obf.ListCallback;
import com.cyvevel.sync.obf.LoadCallback;
import com.cyvevel.sync.obf.LoadTask;
import com.cyvevel.sync.obf.MediaAdapter;
import com.cyvevel.sync.obf.MediaItem;
import com.cyvevel.sync.obf.MediaObserver;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.NamedThreadFactory;
import com.cyvevel.sync.obf.OperationTask;
import com.cyvevel.sync.obf.RefreshTask;
import com.cyvevel.sync.obf.ScrollListener;
import com.cyvevel.sync.obf.SpanSizeLookup;
import com.cyvevel.sync.core.StringBuilders;
import com.cyvevel.sync.obf.TouchHandler;
import com.cyvevel.sync.obf.VisibilityToggle;
import com.cyvevel.sync.core.ZoomImageView;
import com.cyvevel.sync.core.EmptyList;
import com.cyvevel.sync.core.EmptySets;
import com.cyvevel.sync.core.EnumEntryIterator;
import com.cyvevel.sync.core.Failure;
import com.cyvevel.sync.core.ResultValue;
import com.cyvevel.sync.core.CollectionUtils;
import com.cyvevel.sync.core.Unit;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.FlagState;
import com.cyvevel.sync.core.Pair;
import com.cyvevel.sync.obf.FloatState;
import com.cyvevel.sync.core.ArrayUtils;
import com.cyvevel.sync.core.ListUtils;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class GalleryActivity extends SwipeBackActivity {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_MODE = "mode";
    private static final String STATE_ALBUM = "album";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores every other
     * code.
     */
    private static final int PERMISSION_CODE = 71;
    /**
     * Debounce delay for reloadTask, in milliseconds, used by loadVisibleThumbnails.
     */
    private static final int RELOAD_DELAY_MS = 200;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so media loads and startOperation work run one at a time in
     * submission order.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    /**
     * Runs FilterTask passes one at a time; refreshUi cancels the previous pass before submitting
     * a new one.
     */
    public final ExecutorService queryExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    public LoginFlow accessChecker;
    public SessionClient membership;
    public SessionClient purchaseHelper;
    public ImageLoader imageLoader;
    public FrameLayout rootLayout;
    public GalleryGrid photoList;
    public MediaAdapter photoAdapter;
    public TextView titleView;
    public TextView photoTab;
    public TextView albumTab;
    public LinearLayout tabs;
    public LinearLayout selectionBar;
    public TextView noteView;
    public ProgressBar progressBar;
    /**
     * Account the verification belongs to; onResume compares it with the stored session's user id,
     * and no session counts as 0.
     */
    public long accountId;
    /**
     * SystemClock.elapsedRealtime() value compared in onResume against a 300000 ms (five minute)
     * limit.
     */
    public long verifiedAt;
    public boolean proVerified;
    /**
     * Stops verifyPro from starting a second login while one is running.
     */
    public boolean verifying;
    public boolean loading;
    /**
     * Set by startOperation; while true, loads, back navigation, new operations and debounced
     * reloads are all refused.
     */
    public boolean busy;
    public boolean needsStoragePermission;
    public boolean selectionMode;
    public boolean switchingMode;
    public boolean refreshPending;
    /**
     * Starts true so the first resume after verification loads media; onStop sets it again and
     * loadMedia clears it.
     */
    public boolean needsReload = true;
    public boolean observerRegistered;
    /**
     * While true, refreshUi only marks refreshPending and loadVisibleThumbnails does nothing.
     */
    public boolean suppressUpdates;
    /**
     * Bumped by each loadMedia, startOperation, showVerifyError and onDestroy, and passed to
     * LoadTask.
     */
    public int loadToken;
    /**
     * Bumped by every refreshUi pass that gets past its guards and by onDestroy, and passed to
     * FilterTask.
     */
    public int queryToken;
    /**
     * Holds the queryExecutor future of the latest FilterTask, despite its name, so refreshUi and
     * onDestroy can cancel it.
     */
    public Future pendingLoad;
    public CancellationSignal loadSignal;
    /**
     * Shared empty list used until the first load; showVerifyError resets to it.
     */
    public List allItems = EmptyList.INSTANCE;
    public List trashItems = EmptyList.INSTANCE;
    public Set favoriteIds = EmptySets.INSTANCE;
    public String viewMode = "photos";
    public String albumPath = "";
    /**
     * Ids of selected items in selection order; toggleSelection caps it at 100 entries.
     */
    public final LinkedHashSet selectedIds = new LinkedHashSet<>();
    public final RefreshTask refreshTask = new RefreshTask(3, this);
    public FrameLayout viewerLayout;
    public ZoomImageView viewerImage;
    /**
     * Index into visibleItems of the item shown in the viewer.
     */
    public int viewerIndex;
    /**
     * The list the viewer pages through, kept apart from allItems and cleared by closeViewer.
     */
    public List visibleItems = EmptyList.INSTANCE;
    public LinearLayout viewerControls;
    public TextView counterView;
    public TextView fileNameView;
    public TextView favoriteButton;
    public TextView playButton;
    /**
     * Key of the item whose full image the viewer last requested; bindViewer uses it to skip
     * reloading the same item.
     */
    public String viewerPath;
    public final DelayedAction reloadTask = new DelayedAction(0, this);
    public final DelayedAction scrollTask = new DelayedAction(2, this);
    public final MediaObserver mediaObserver = new MediaObserver(this, mainHandler);

    /**
     * Called when the grid settles. It requests images for bound thumbnails, flushes a deferred
     * refreshUi, debounces a reload, and re-posts refreshTask on the next animation frame. It
     * returns early while the grid is scrolling, so no work piles up during a fling.
     */
    public static final void loadVisibleThumbnails(GalleryActivity activity) {
        RefreshTask refreshTask = activity.refreshTask;
        DelayedAction reloadTask = activity.reloadTask;
        Handler handler = activity.mainHandler;
        if (activity.isDestroyed() || activity.suppressUpdates) {
            return;
        }
        if (activity.photoList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // Clears the loader's paused flag before issuing requests for the cells now on screen.
        activity.imageLoader.paused = false;
        int childCount = activity.photoList.getChildCount();
        // Only attached children are visited, so the work is bounded by the cells on screen, not
        // by the list size.
        for (int i = 0; i < childCount; i++) {
            GalleryGrid grid = activity.photoList;
            RecyclerView.ViewHolder childViewHolder = grid.getChildViewHolder(grid.getChildAt(i));
            if (childViewHolder instanceof ImageHolder) {
                List currentList = activity.photoAdapter.getCurrentList();
                ImageHolder imageHolder = (ImageHolder) childViewHolder;
                // Position within the holder's own adapter, or -1 when it is no longer bound
                int position = imageHolder.getBindingAdapterPosition();
                // A position of -1, or one past the current list, yields null and the holder is
                // skipped.
                ItemInfo itemInfo = (ItemInfo) CollectionUtils.getOrNull(currentList, position);
                if (itemInfo != null) {
                    MediaItem mediaItem = itemInfo.item;
                    if (mediaItem != null) {
                        activity.imageLoader.load(imageHolder.thumb, mediaItem, false, null);
                    }
                }
            }
        }
        // refreshUi sets refreshPending when it was called mid-scroll; now that the grid is idle
        // the deferred pass runs.
        if (activity.refreshPending) {
            activity.refreshPending = false;
            activity.refreshUi();
        }
        // Removing before posting collapses repeated calls into one run, RELOAD_DELAY_MS (200 ms)
        // after the last call. It is skipped while an operation runs or the viewer is open.
        if (activity.needsReload && activity.proVerified && !activity.busy && activity.viewerLayout == null) {
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, RELOAD_DELAY_MS);
        }
        // Removing first keeps at most one pending refreshTask on the grid.
        activity.photoList.removeCallbacks(refreshTask);
        activity.photoList.postOnAnimation(refreshTask);
    }

    /**
     * Selects the items a mode shows. The switch dispatches on mode, and each case confirms with
     * equals, so a string with a matching hash but different text falls through to the album
     * branch. "favorites" and "videos" return new filtered lists and ignore album; "trash" returns
     * the trash list itself. Every other mode, including "photos" and "albums", returns items
     * unchanged when album is empty. Otherwise it keeps items whose folder equals album exactly;
     * for example, album "/DCIM/Camera" keeps only items with that folder string.
     */
    public static List filterItems(List items, List trash, Set favorites, String mode, String album) {
        switch (mode.hashCode()) {
            case -1785238953:
                if (mode.equals("favorites")) {
                    List favoriteItems = new ArrayList<>();
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        Object item = it.next();
                        if (favorites.contains(((MediaItem) item).id)) {
                            favoriteItems.add(item);
                        }
                    }
                    return favoriteItems;
                }
                break;
            case -816678056:
                if (mode.equals("videos")) {
                    List videoItems = new ArrayList<>();
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        Object item = it.next();
                        if (((MediaItem) item).isVideo()) {
                            videoItems.add(item);
                        }
                    }
                    return videoItems;
                }
                break;
            case 110621496:
                if (mode.equals("trash")) {
                    return trash;
                }
                break;
        }
        // An empty album returns the same list instance, not a copy, so callers must not mutate
        // the result.
        if (album.length() == 0) {
            return items;
        }
        List albumItems = new ArrayList<>();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (((MediaItem) item).folder.equals(album)) {
                albumItems.add(item);
            }
        }
        return albumItems;
    }

    /**
     * Applies filterItems to the activity's current fields on the calling thread.
     */
    public static List currentItems(GalleryActivity activity) {
        return filterItems(activity.allItems, activity.trashItems, activity.favoriteIds, activity.viewMode, activity.albumPath);
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds or removes one id and then always calls refreshUi, even when a 101st selection is
     * refused with a toast.
     */
    public final void toggleSelection(MediaItem item) {
        String id = item.id;
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else if (selectedIds.size() < 100) {
            selectedIds.add(id);
        } else {
            showToast("\u6bcf\u6b21\u6700\u591a\u9009\u62e9 100 \u9879");
        }
        refreshUi();
    }

    /**
     * Starts the login flow with two callbacks and shows progress. The note stays hidden when a
     * verification is already held, so a re-check does not cover content already on screen.
     */
    public final void verifyPro() {
        if (verifying || isFinishing() || isDestroyed()) {
            return;
        }
        verifying = true;
        noteView.setText("\u6b63\u5728\u9a8c\u8bc1 Sync PRO\u2026");
        noteView.setVisibility(proVerified ? 8 : 0);
        progressBar.setVisibility(0);
        accessChecker.startLogin(new ActivityAction(22, this), new LoadCallback(7, this));
    }

    @Override
    public final boolean canSwipeBack(MotionEvent event) {
        return viewerLayout == null;
    }

    /**
     * Builds a 48 dp tall clickable text button with a ripple over a transparent rounded
     * background. Single-symbol labels in the list get a 24 base size; all others use 16. The
     * display-size preference is looked up by scanning DisplaySize entries for a matching key,
     * falling back to STANDARD when none matches. The size set by createTextView is then replaced
     * by a pixel size computed below.
     */
    public final TextView createIconButton(String text, String description, ActionCallback action) {
        float baseSize = 16.0F;
        TextView button = createTextView(text, 16.0F);
        if (ListUtils.listOf(new String[]{"\u2039", "\u203a", "\u22ef", "\u2661", "\u2665"}).contains(text)) {
            baseSize = 24.0F;
        }
        String displaySize = getSharedPreferences("sync_file_settings", MODE_PRIVATE).getString("display_size", "standard");
        List entries = DisplaySize.entries;
        EnumEntryIterator iterator = new EnumEntryIterator(entries);
        Object found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
        } while (!((DisplaySize) found).key.equals(displaySize));
        DisplaySize size = (DisplaySize) found;
        // Base size times the chosen display-size scale, before the system font scale is applied.
        float scaled = (size == null ? DisplaySize.STANDARD : size).scale * baseSize;
        float fontScale = button.getResources().getConfiguration().fontScale;
        // Follows the system font scale, capped so symbols still fit the button
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.min(scaled * (fontScale < 1.0F ? 1.0F : fontScale), baseSize > 20.0F ? 27.0F : 19.0F)
                * button.getResources().getDisplayMetrics().density);
        button.setContentDescription(description);
        button.setMinHeight(dp(48));
        button.setFocusable(true);
        ColorStateList colorStateList = ColorStateList.valueOf(Color.rgb(48, 64, 84));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dp(22));
        button.setBackground(new RippleDrawable(colorStateList, background, null));
        // The click listener wraps the given action.
        button.setOnClickListener(new ClickListener(5, action));
        return button;
    }

    /**
     * Fills the viewer's labels for item and, when the item changed, starts its full image load.
     * Every view field is null-checked because closeViewer clears them all. The counter is
     * 1-based: viewerIndex 0 of 12 items shows "1 / 12".
     */
    public final void bindViewer(MediaItem item) {
        String name = item.name;
        ZoomImageView zoomImageView = viewerImage;
        if (zoomImageView == null) {
            return;
        }
        if (counterView != null) {
            counterView.setText((viewerIndex + 1) + " / " + visibleItems.size());
        }
        if (fileNameView != null) {
            fileNameView.setText(name);
        }
        if (favoriteButton != null) {
            favoriteButton.setText(favoriteIds.contains(item.id) ? "\u2665" : "\u2661");
        }
        if (playButton != null) {
            playButton.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        }
        if (viewerControls != null) {
            viewerControls.setVisibility(View.VISIBLE);
        }
        // Labels refresh on every call. The image reloads only when viewerPath is not already the
        // item's key.
        if (Checks.areEqual(viewerPath, item.getKey())) {
            return;
        }
        viewerPath = item.getKey();
        // Stops any running animation and resets the horizontal offset, so the new image starts
        // centred.
        zoomImageView.animate().cancel();
        zoomImageView.setTranslationX(0.0f);
        // Cancels the previous request before clearing the drawable, so a late result for the old
        // item is not expected to land in the view.
        imageLoader.cancel(zoomImageView);
        zoomImageView.setImageDrawable(null);
        zoomImageView.setContentDescription("\u7167\u7247 ".concat(name));
        // The start time is handed to the load callback together with the activity.
        long t = SystemClock.elapsedRealtime();
        // Passes true here, where the grid thumbnail path passes false.
        imageLoader.load(zoomImageView, item, true, new LoadCallback(t, this));
    }

    /**
     * Loads media when storage is already readable; otherwise shows a note and asks for access. &&
     * binds tighter than ||, so the test is (API 30+ with all-files access) or ((below API 29 or
     * legacy storage) and a listable external storage root).
     */
    public final void checkStoragePermission() {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (version < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                && Environment.getExternalStorageDirectory().listFiles() != null) {
            needsStoragePermission = false;
            loadMedia();
            return;
        }
        // Stays true until a later check succeeds; onResume re-tests storage access while it is
        // set.
        needsStoragePermission = true;
        progressBar.setVisibility(View.GONE);
        noteView.setText("\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u8bfb\u53d6\u76f8\u518c");
        noteView.setVisibility(View.VISIBLE);
        // On API 29+ without legacy storage, a runtime prompt is not used. The user is sent to the
        // all-files access screen on API 30+, or to the app's details screen on API 29, and the
        // method returns without loading.
        if (version >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
            Object result;
            // The intent launch is wrapped so that a device without a matching settings screen
            // produces a toast instead of a crash.
            try {
                startActivity(new Intent(version >= Build.VERSION_CODES.R ? "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"
                        : "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
                result = Unit.INSTANCE;
            } catch (Throwable e) {
                result = new Failure(e);
            }
            // The settings screen could not be opened
            if (ResultValue.exceptionOf(result) != null) {
                showToast("\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u6388\u4e88\u5b58\u50a8\u6743\u9650");
            }
            return;
        }
        // Older or legacy-storage devices use the runtime prompt; the answer arrives in
        // onRequestPermissionsResult under PERMISSION_CODE.
        requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_CODE);
    }

    /**
     * Tears down the viewer overlay and nulls every viewer field, leaving grid state alone.
     * Calling it with no viewer open is harmless, because each step is null-guarded or only
     * assigns.
     */
    public final void closeViewer() {
        ZoomImageView zoomImageView = viewerImage;
        if (zoomImageView != null) {
            // Cancels the image request before dropping the drawable, so the loader does not keep
            // writing into a view that is being detached.
            imageLoader.cancel(zoomImageView);
            zoomImageView.setImageDrawable(null);
        }
        viewerImage = null;
        FrameLayout frameLayout = viewerLayout;
        if (frameLayout != null) {
            rootLayout.removeView(frameLayout);
        }
        viewerLayout = null;
        visibleItems = EmptyList.INSTANCE;
        viewerControls = null;
        viewerPath = null;
        counterView = null;
        fileNameView = null;
        favoriteButton = null;
        playButton = null;
    }

    /**
     * Shows a cancelable confirm dialog. Only the positive button runs action; the negative button
     * has no listener and just dismisses.
     */
    public final void showConfirmDialog(String title, String message, String positive, ActionCallback action) {
        AlertBuilder builder = new AlertBuilder(this);
        builder.cancelable = true;
        builder.title = title;
        builder.message = message;
        builder.setPositiveButton(positive, new DialogClickAction(1, action));
        builder.setNegativeButton("\u53d6\u6d88", null);
        builder.show();
    }

    /**
     * Shows a list dialog whose entries are Pair(label, action). The labels come from each pair's
     * first value, in order. The whole option list goes to the item listener, and selected is
     * copied into checkedItems. It does nothing once the activity is finishing or destroyed, so
     * async callbacks can call it late.
     */
    public final void showOptionsDialog(String title, List options, int[] selected) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertBuilder builder = new AlertBuilder(this);
        builder.cancelable = true;
        builder.title = title;
        ArrayList labels = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(options));
        Iterator it = options.iterator();
        while (it.hasNext()) {
            labels.add((String) ((Pair) it.next()).first);
        }
        CharSequence[] items = (CharSequence[]) labels.toArray(new String[0]);
        DialogClickAction listener = new DialogClickAction(0, options);
        builder.items = ArrayUtils.toList(items);
        builder.itemListener = listener;
        int[] selectedCopy = Arrays.copyOf(selected, selected.length);
        builder.checkedItems = Arrays.copyOf(selectedCopy, selectedCopy.length);
        builder.setNegativeButton("\u8fd4\u56de", null);
        new AlertDialog(builder.context, builder).show();
    }

    /**
     * Converts dp to pixels, rounding to nearest for positive values; for example, density 2.75
     * and 10 dp give 27.5 + 0.5 = 28.
     */
    public final int dp(int value) {
        return (int) ((getResources().getDisplayMetrics().density * value) + 0.5f);
    }

    @Override
    public final void onBackPressed() {
        if (busy) {
            showToast("\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        if (viewerLayout != null) {
            closeViewer();
            refreshUi();
            // A reload marked while the viewer was open (loadVisibleThumbnails skips it then) runs
            // as soon as the viewer closes.
            if (needsReload) {
                loadMedia();
            }
        } else if (selectionMode) {
            selectionMode = false;
            selectedIds.clear();
            refreshUi();
        } else if (albumPath.length() <= 0) {
            if (!ListUtils.listOf(new String[]{"photos", "albums"}).contains(viewMode)) {
                switchMode("photos");
            } else {
                super.onBackPressed();
            }
        } else {
            // Inside an album, back returns to the albums list instead of finishing.
            albumPath = "";
            viewMode = "albums";
            refreshUi();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Immersive full-screen flags for older APIs; on API 30+ the insets controller also hides
        // the system bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
            }
        }
        accessChecker = new LoginFlow(this);
        membership = new SessionClient((ContextWrapper) this);
        purchaseHelper = new SessionClient(this);
        imageLoader = new ImageLoader(this);
        String mode;
        // Missing saved state or a missing key falls back to the photos mode and an empty album.
        if (savedInstanceState == null || (mode = savedInstanceState.getString(STATE_MODE)) == null) {
            mode = "photos";
        }
        viewMode = mode;
        String album = savedInstanceState == null ? null : savedInstanceState.getString(STATE_ALBUM);
        albumPath = album == null ? "" : album;
        // Removes any refreshTask posted on an earlier grid before the field is replaced below.
        GalleryGrid previousList = photoList;
        if (previousList != null) {
            previousList.removeCallbacks(refreshTask);
        }
        suppressUpdates = false;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        rootLayout = root;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, dp(10), 0, 0);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), 0, dp(20), 0);
        header.addView(createIconButton("\u2039", "\u8fd4\u56de", new ActivityAction(1, this)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = createTextView("\u76f8\u518c", 16.0f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        String displaySize = getSharedPreferences("sync_file_settings", MODE_PRIVATE).getString("display_size", "standard");
        List entries = DisplaySize.entries;
        EnumEntryIterator iterator = new EnumEntryIterator(entries);
        Object found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
        } while (!((DisplaySize) found).key.equals(displaySize));
        DisplaySize size = (DisplaySize) found;
        // Same size rule as createIconButton with base 16 and cap 19, applied to the title.
        float scaled = (size == null ? DisplaySize.STANDARD : size).scale * 16.0F;
        float fontScale = title.getResources().getConfiguration().fontScale;
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.min(scaled * (fontScale < 1.0F ? 1.0F : fontScale), 19.0F)
                * title.getResources().getDisplayMetrics().density);
        // Hidden at first; refreshUi shows either the title or the tab row, never both.
        title.setVisibility(View.GONE);
        titleView = title;
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout tabRow = new LinearLayout(this);
        photoTab = createIconButton("\u7167\u7247", "\u7167\u7247", new ActivityAction(2, this));
        albumTab = createIconButton("\u76f8\u518c", "\u76f8\u518c", new ActivityAction(3, this));
        tabRow.addView(photoTab, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        tabRow.addView(albumTab, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        tabs = tabRow;
        header.addView(tabRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        header.addView(createIconButton("\u22ef", "\u76f8\u518c\u83dc\u5355", new ActivityAction(4, this)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        column.addView(header);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(-8800513));
        progressBar = bar;
        column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        TextView note = createTextView("\u6b63\u5728\u9a8c\u8bc1 Sync PRO\u2026", 11.0f);
        note.setPadding(dp(24), dp(3), dp(24), dp(3));
        note.setTextColor(-6444872);
        noteView = note;
        column.addView(note, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        GalleryGrid grid = new GalleryGrid(this);
        grid.setPadding(dp(18), 0, dp(18), dp(56));
        grid.setClipToPadding(false);
        // Fixed size and no item animator keep list updates from triggering relayout or change
        // animations.
        grid.setHasFixedSize(true);
        grid.setItemAnimator(null);
        grid.setItemViewCacheSize(12);
        // Limit recycled thumbnail holders to 12
        grid.getRecycledViewPool().setMaxRecycledViews(1, 12);
        grid.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        photoList = grid;
        photoAdapter = new MediaAdapter(this);
        // The grid has six spans; SpanSizeLookup decides how many each cell takes.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(new SpanSizeLookup(this));
        photoList.setLayoutManager(gridLayoutManager);
        photoList.setAdapter(photoAdapter);
        // Listens for scroll events on the grid.
        photoList.addOnScrollListener(new ScrollListener(1, this));
        column.addView(photoList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        rootLayout.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The selection bar floats over the bottom of the root FrameLayout; refreshUi raises the
        // grid's bottom padding from 56 to 88 dp while it shows, so the last row stays reachable.
        LinearLayout selectionRow = new LinearLayout(this);
        selectionRow.setGravity(Gravity.CENTER);
        selectionRow.setPadding(dp(24), dp(4), dp(24), dp(26));
        selectionRow.setBackgroundColor(Color.BLACK);
        selectionRow.addView(createIconButton("\u5220\u9664", "\u5220\u9664\u6240\u9009", new ActivityAction(5, this)),
                new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        selectionRow.addView(createIconButton("\u53d6\u6d88", "\u53d6\u6d88\u9009\u62e9", new ActivityAction(6, this)),
                new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        selectionRow.setVisibility(View.GONE);
        selectionBar = selectionRow;
        rootLayout.addView(selectionRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(rootLayout);
        ActivityAction action = new ActivityAction(0, this);
        // Verification starts here unless the feature gate takes over
        if (!showFirstUseGuide(SyncPage.GALLERY, action)) {
            verifyPro();
        }
    }

    @Override
    public final void onDestroy() {
        photoList.removeCallbacks(refreshTask);
        // Bumping both tokens means any task still running holds an outdated token.
        loadToken++;
        queryToken++;
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        Future future = pendingLoad;
        if (future != null) {
            // Interrupts a running filter pass.
            future.cancel(true);
        }
        if (observerRegistered) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
        closeViewer();
        // Marks the loader released before its tasks are cancelled and its queues cleared.
        imageLoader.released = true;
        Iterable values = imageLoader.tasks.values();
        for (ImageTask task : (Iterable<ImageTask>) values) {
            imageLoader.cancelTask(task);
        }
        imageLoader.tasks.clear();
        Choreographer.getInstance().removeFrameCallback(imageLoader.frameCallback);
        imageLoader.queued.clear();
        imageLoader.frameScheduled = false;
        imageLoader.executor.shutdownNow();
        imageLoader.handler.removeCallbacksAndMessages(null);
        imageLoader.cache.evictAll();
        ioExecutor.shutdownNow();
        queryExecutor.shutdownNow();
        accessChecker.destroy();
        membership.shutdown();
        // Removes reloadTask, scrollTask and every other callback still posted on the main
        // handler.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // onResume turns checks back on through resumeLogin.
        accessChecker.updateChecks.active = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_CODE || !proVerified) {
            return;
        }
        needsStoragePermission = false;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (version < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                && Environment.getExternalStorageDirectory().listFiles() != null) {
            loadMedia();
            return;
        }
        // Access still missing: show a note and a toast, without asking again.
        noteView.setText("\u672a\u83b7\u5f97\u5b58\u50a8\u6743\u9650");
        noteView.setVisibility(View.VISIBLE);
        showToast("\u8bf7\u6388\u4e88\u5b58\u50a8\u6743\u9650\u540e\u91cd\u65b0\u8fdb\u5165\u76f8\u518c");
    }

    @Override
    public final void onResume() {
        super.onResume();
        accessChecker.resumeLogin();
        if (!observerRegistered) {
            // Watches the external Files collection and all of its descendants; onStop unregisters
            // it.
            getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObserver);
            observerRegistered = true;
        }
        if (proVerified) {
            AccountSession info = new SessionStore(getApplicationContext()).currentSession();
            // No stored session counts as account 0, so losing the session also counts as a
            // change.
            if ((info != null ? info.user.id : 0L) != accountId) {
                showVerifyError("\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1 Pro");
                return;
            }
            if (SystemClock.elapsedRealtime() - verifiedAt > 300000L) {
                // Clearing proVerified first makes verifyPro show its note, and makes loads and
                // refreshes refuse until it succeeds.
                proVerified = false;
                closeViewer();
                photoAdapter.submitList(EmptyList.INSTANCE);
                verifyPro();
                return;
            }
            // The block is left early when access was missing and is now granted, so the check
            // runs and loads. When access is present, or still missing, a reload runs only if
            // needsReload is set; otherwise resume does nothing more.
            permissionCheck: {
                if (needsStoragePermission) {
                    int version = Build.VERSION.SDK_INT;
                    if (version >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || (version < Build.VERSION_CODES.Q
                            || Environment.isExternalStorageLegacy())
                            && Environment.getExternalStorageDirectory().listFiles() != null) {
                        break permissionCheck;
                    }
                }
                if (!needsReload) {
                    return;
                }
            }
            checkStoragePermission();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Only the mode and album survive recreation; selection and viewer state are rebuilt from
        // scratch.
        outState.putString(STATE_MODE, viewMode);
        outState.putString(STATE_ALBUM, albumPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStop() {
        if (observerRegistered) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            observerRegistered = false;
        }
        // Forces a fresh load the next time onResume runs with a valid verification.
        needsReload = true;
        LruCache cache = imageLoader.cache;
        // Keeps half the cache's maximum size while stopped, so thumbnails are quick to reappear.
        cache.trimToSize(cache.maxSize() / 2);
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        // Halves the cache at every trim level reported.
        LruCache cache = imageLoader.cache;
        cache.trimToSize(cache.maxSize() / 2);
        super.onTrimMemory(level);
    }

    /**
     * Creates a centred white TextView whose size is textSize sp times the display-size scale;
     * setTextSize(float) uses sp, so the system font scale also applies, without the cap that
     * createIconButton adds.
     */
    public final TextView createTextView(String text, float textSize) {
        TextView textView = new TextView(this);
        textView.setText(text);
        String displaySize = getSharedPreferences("sync_file_settings", MODE_PRIVATE).getString("display_size", "standard");
        List entries = DisplaySize.entries;
        EnumEntryIterator iterator = new EnumEntryIterator(entries);
        Object found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = iterator.next();
        } while (!((DisplaySize) found).key.equals(displaySize));
        DisplaySize size = (DisplaySize) found;
        textView.setTextSize(textSize * (size == null ? DisplaySize.STANDARD : size).scale);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        return textView;
    }

    /**
     * Runs an operation over items, taking the item count from the list size and wrapping the
     * callback with the list.
     */
    public final void runWithItems(List items, String title, ListCallback action) {
        startOperation(items.size(), title, new ItemsAction(8, items, action));
    }

    /**
     * Starts a background operation, refused unless verified and idle. busy stays set for the rest
     * of the operation and blocks loads, back and new operations.
     */
    public final void startOperation(int itemCount, String title, ActionCallback onComplete) {
        if (!proVerified || busy) {
            return;
        }
        busy = true;
        // Bumps the token and cancels the load signal, so an in-flight load is superseded.
        loadToken++;
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        loading = false;
        progressBar.setVisibility(View.VISIBLE);
        // Runs on ioExecutor after any load task already queued there.
        ioExecutor.execute(new OperationTask(onComplete, this, itemCount, title, 6));
    }

    /**
     * Starts a new media load on ioExecutor with a fresh cancellation signal and token, after
     * cancelling the previous one. needsReload is cleared up front, so a change noticed during the
     * load can mark it again.
     */
    public final void loadMedia() {
        if (!proVerified || busy || isDestroyed()) {
            return;
        }
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        CancellationSignal signal = new CancellationSignal();
        loadSignal = signal;
        int token = loadToken + 1;
        loadToken = token;
        loading = true;
        needsReload = false;
        // The bar is shown only when nothing has loaded yet and no viewer is open; otherwise it is
        // INVISIBLE and keeps its layout space.
        progressBar.setVisibility(allItems.isEmpty() && viewerLayout == null ? View.VISIBLE : View.INVISIBLE);
        noteView.setText(allItems.isEmpty() ? "\u6b63\u5728\u8bfb\u53d6\u7167\u7247\u2026"
                : "\u6b63\u5728\u66f4\u65b0\u76f8\u518c\u2026");
        // The note is shown only for a first load outside trash mode.
        noteView.setVisibility(!allItems.isEmpty() || Checks.areEqual(viewMode, "trash") ? View.GONE : View.VISIBLE);
        ioExecutor.execute(new LoadTask(this, signal, token, 5));
    }

    /**
     * Updates the chrome for the current mode and selection, then filters the items on
     * queryExecutor. During a scroll or while updates are suppressed it only sets refreshPending,
     * which loadVisibleThumbnails runs later.
     */
    public final void refreshUi() {
        if (!proVerified || isDestroyed()) {
            return;
        }
        if (suppressUpdates || photoList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            refreshPending = true;
            return;
        }
        AbstractCollection selected = selectedIds;
        String title;
        if (selectionMode) {
            // In selection mode the title shows the selected count, whatever the mode.
            title = StringBuilders.concat("\u5df2\u9009 ", String.valueOf(selected.size()));
        } else {
            switch (viewMode) {
                case "favorites":
                    title = "\u6211\u7684\u6536\u85cf";
                    break;
                case "albums":
                    title = "\u76f8\u518c";
                    break;
                case "videos":
                    title = "\u89c6\u9891";
                    break;
                case "trash":
                    title = "\u6700\u8fd1\u5220\u9664";
                    break;
                default:
                    if (albumPath.length() != 0) {
                        // In photos mode inside an album, the title is the folder's last path
                        // segment; for example "/storage/emulated/0/DCIM/Camera" gives "Camera".
                        title = new File(albumPath).getName();
                        break;
                    }
                    title = "\u76f8\u518c";
                    break;
            }
        }
        titleView.setText(title);
        // The tab row appears only at root level in the two tab modes with no selection; the title
        // is shown in every other case.
        boolean tabsVisible = !selectionMode && albumPath.length() == 0
                && ListUtils.listOf(new String[]{"photos", "albums"}).contains(viewMode);
        titleView.setVisibility(tabsVisible ? View.GONE : View.VISIBLE);
        tabs.setVisibility(tabsVisible ? View.VISIBLE : View.GONE);
        selectionBar.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        int bottomPadding = dp(selectionMode ? 88 : 56);
        // Padding is set only when it differs, so repeated refreshes do not request layout.
        if (photoList.getPaddingBottom() != bottomPadding) {
            int paddingLeft = photoList.getPaddingLeft();
            int paddingTop = photoList.getPaddingTop();
            photoList.setPadding(paddingLeft, paddingTop, photoList.getPaddingRight(), bottomPadding);
        }
        photoTab.setTextColor(Checks.areEqual(viewMode, "photos") ? -8800513 : -6444872);
        albumTab.setTextColor(Checks.areEqual(viewMode, "albums") ? -8800513 : -6444872);
        // Same rule as in loadMedia: the bar is visible only for a first load with no viewer open.
        progressBar.setVisibility(!loading || !allItems.isEmpty() || viewerLayout != null ? View.INVISIBLE : View.VISIBLE);
        // Copies the field references into locals, so reassigning allItems or the other fields
        // later does not change the inputs of this pass.
        List all = allItems;
        List trash = trashItems;
        Set favorites = favoriteIds;
        String mode = viewMode;
        String folder = albumPath;
        Set selectedSnapshot = CollectionUtils.toSet(selected);
        boolean mark = selectionMode;
        int token = queryToken + 1;
        queryToken = token;
        Future future = pendingLoad;
        if (future != null) {
            future.cancel(true);
        }
        // Each pass cancels the previous filter with interruption and carries the newly bumped
        // queryToken.
        pendingLoad = queryExecutor.submit(new FilterTask(this, all, trash, favorites, mode, folder, mark, selectedSnapshot, token));
    }

    /**
     * Drops verification and all loaded items, closes the viewer, empties the grid, shows message,
     * and offers a dialog with three actions. Bumping loadToken and cancelling the signal
     * supersedes any load in flight.
     */
    public final void showVerifyError(String message) {
        proVerified = false;
        loadToken++;
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        EmptyList empty = EmptyList.INSTANCE;
        allItems = empty;
        trashItems = empty;
        closeViewer();
        photoAdapter.submitList(empty);
        progressBar.setVisibility(8);
        noteView.setText(message);
        noteView.setVisibility(0);
        Pair[] options = new Pair[3];
        options[0] = new Pair("\u67e5\u770b Pro \u6743\u76ca", new ActivityAction(19, this));
        options[1] = new Pair("\u91cd\u65b0\u9a8c\u8bc1", new ActivityAction(20, this));
        options[2] = new Pair("\u8fd4\u56de", new ActivityAction(21, this));
        // An empty checked array means no entry is preselected.
        showOptionsDialog("Sync PRO", ListUtils.listOf(options), new int[0]);
    }

    /**
     * Shows visibleItems[viewerIndex], building the overlay only on first use; later calls just
     * rebind. An index outside the list closes the viewer.
     */
    public final void showViewer() {
        List list = visibleItems;
        MediaItem item = (MediaItem) CollectionUtils.getOrNull(list, viewerIndex);
        if (item == null) {
            closeViewer();
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        if (viewerLayout != null) {
            bindViewer(item);
            return;
        }
        FrameLayout viewer = new FrameLayout(this);
        viewer.setBackgroundColor(Color.BLACK);
        ZoomImageView zoomImageView = new ZoomImageView(this);
        viewerImage = zoomImageView;
        zoomImageView.setContentDescription("\u7167\u7247 ".concat(item.name));
        viewer.addView(zoomImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Touch handling gets the image view and fresh float and flag holders for its gesture
        // state.
        zoomImageView.setOnTouchListener(new TouchHandler(zoomImageView, new FloatState(), new FloatState(), new FlagState(), new FlagState(), new FlagState(), this));
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(28), dp(14), dp(28), dp(18));
        controls.setBackgroundColor(Color.argb(185, 0, 0, 0));
        TextView counter = createTextView("", 11.0f);
        counter.setContentDescription("\u7167\u7247\u5e8f\u53f7");
        counterView = counter;
        controls.addView(counter);
        TextView fileName = createTextView("", 10.0f);
        fileName.setMaxLines(1);
        fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        fileNameView = fileName;
        controls.addView(fileName);
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.addView(createIconButton("\u2039", "\u4e0a\u4e00\u5f20", new ActivityAction(13, this)),
                new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        TextView favoriteIconButton = createIconButton("\u2661", "\u6536\u85cf\u7167\u7247", new ActivityAction(14, this));
        favoriteButton = favoriteIconButton;
        buttonRow.addView(favoriteIconButton, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        buttonRow.addView(createIconButton("\u22ef", "\u7167\u7247\u64cd\u4f5c", new ActivityAction(15, this)),
                new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        buttonRow.addView(createIconButton("\u203a", "\u4e0b\u4e00\u5f20", new ActivityAction(16, this)),
                new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        controls.addView(buttonRow);
        viewerControls = controls;
        viewer.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        TextView backButton = createIconButton("\u2039", "\u8fd4\u56de\u76f8\u518c", new ActivityAction(17, this));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        layoutParams.topMargin = dp(12);
        viewer.addView(backButton, layoutParams);
        TextView playIconButton = createIconButton("\u25b6", "\u64ad\u653e\u89c6\u9891", new ActivityAction(18, this));
        playButton = playIconButton;
        viewer.addView(playIconButton, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
        // Tapping the image shows or hides the control panel.
        zoomImageView.setOnClickListener(new VisibilityToggle(1, controls));
        viewerLayout = viewer;
        // Added to rootLayout after the grid column and selection bar, so the overlay covers both.
        rootLayout.addView(viewer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bindViewer(item);
    }

    /**
     * Pages the viewer by delta and returns whether it moved. Out-of-range targets show a toast
     * and return false; for example, index 4 of 5 items with delta +1 gives target 5, which is
     * rejected.
     */
    public final boolean moveViewer(int delta) {
        int target = viewerIndex + delta;
        if (target >= 0 && target < visibleItems.size()) {
            // bindViewer forces the controls visible, so the user's shown or hidden choice is
            // saved here and restored after paging.
            int visibility = viewerControls == null ? View.VISIBLE : viewerControls.getVisibility();
            viewerIndex = target;
            showViewer();
            if (viewerControls != null) {
                viewerControls.setVisibility(visibility);
            }
            return true;
        }
        showToast(delta < 0 ? "\u5df2\u662f\u7b2c\u4e00\u5f20" : "\u5df2\u662f\u6700\u540e\u4e00\u5f20");
        return false;
    }

    /**
     * Switches to another mode from a clean state, or asks for verification first when none is
     * held.
     */
    public final void switchMode(String mode) {
        if (!proVerified) {
            verifyPro();
            return;
        }
        switchingMode = true;
        closeViewer();
        selectionMode = false;
        selectedIds.clear();
        albumPath = "";
        viewMode = mode;
        // stopScroll sets the grid's scroll state to idle, so the following refreshUi runs at once
        // instead of being deferred.
        photoList.stopScroll();
        refreshUi();
    }
}
