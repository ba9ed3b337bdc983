package com.cyvevel.sync.gallery;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import android.view.Choreographer;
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
import com.cyvevel.sync.core.Pair2;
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
    public static final int DEFAULT_FLAGS;
    private static final String STATE_MODE = "mode";
    private static final String STATE_ALBUM = "album";
    private static final int PERMISSION_CODE = 71;
    private static final int RENDER_DELAY_MS = 200;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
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
    public long accountId;
    public long verifiedAt;
    public boolean proVerified;
    public boolean verifying;
    public boolean loading;
    public boolean busy;
    public boolean needsStoragePermission;
    public boolean selectionMode;
    public boolean switchingMode;
    public boolean refreshPending;
    public boolean needsReload = true;
    public boolean observerRegistered;
    public boolean suppressUpdates;
    /**
     * Incremented for each load and whenever loads must be invalidated. Load results are tied to
     * the value at start.
     */
    public int loadToken;
    public int queryToken;
    public Future pendingLoad;
    public CancellationSignal loadSignal;
    public List allItems = EmptyList.INSTANCE;
    public List trashItems = EmptyList.INSTANCE;
    public Set favoriteIds = EmptySets.INSTANCE;
    public String viewMode = "photos";
    public String albumPath = "";
    /**
     * Insertion order is kept. toggleSelection holds it to at most 100 ids.
     */
    public final LinkedHashSet selectedIds = new LinkedHashSet<>();
    public final RefreshTask refreshTask = new RefreshTask(3, this);
    public FrameLayout viewerLayout;
    public ZoomImageView viewerImage;
    public int viewerIndex;
    public List visibleItems = EmptyList.INSTANCE;
    public LinearLayout viewerControls;
    public TextView counterView;
    public TextView fileNameView;
    public TextView favoriteButton;
    public TextView playButton;
    public String viewerPath;
    public final DelayedAction hideControlsTask = new DelayedAction(0, this);
    public final DelayedAction scrollTask = new DelayedAction(2, this);
    public final MediaObserver mediaObserver = new MediaObserver(this, mainHandler);

    static {
        DEFAULT_FLAGS = 0;
    }

    public static final void loadVisibleThumbnails(GalleryActivity activity) {
        RefreshTask refreshTask = activity.refreshTask;
        DelayedAction reloadTask = activity.hideControlsTask;
        Handler handler = activity.mainHandler;
        if (activity.isDestroyed() || activity.suppressUpdates) {
            return;
        }
        // Thumbnails only load once the list has stopped scrolling; any nonzero scroll state
        // returns early and waits for the next call.
        if (activity.photoList.getScrollState() != 0) {
            return;
        }
        activity.imageLoader.paused = false;
        int childCount = activity.photoList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            GalleryGrid grid = activity.photoList;
            RecyclerView.ViewHolder childViewHolder = grid.getChildViewHolder(grid.getChildAt(i));
            if (childViewHolder instanceof ImageHolder) {
                List currentList = activity.photoAdapter.getCurrentList();
                ImageHolder imageHolder = (ImageHolder) childViewHolder;
                // Position within the holder's own adapter, or -1 when it is no longer bound
                int position = imageHolder.getBindingAdapterPosition();
                ItemInfo itemInfo = (ItemInfo) CollectionUtils.getOrNull(currentList, position);
                if (itemInfo != null) {
                    MediaItem mediaItem = itemInfo.item;
                    if (mediaItem != null) {
                        activity.imageLoader.load(imageHolder.thumb, mediaItem, false, null);
                    }
                }
            }
        }
        // Replays a refreshUi call that was deferred because the list was scrolling or updates
        // were suppressed.
        if (activity.refreshPending) {
            activity.refreshPending = false;
            activity.refreshUi();
        }
        // Removing before posting collapses repeated calls into one run, RENDER_DELAY_MS (200 ms)
        // after the last call. It is skipped while an operation runs or the viewer is open.
        if (activity.needsReload && activity.proVerified && !activity.busy && activity.viewerLayout == null) {
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, RENDER_DELAY_MS);
        }
        // Remove, then post on the next animation frame, so at most one refreshTask is queued.
        activity.photoList.removeCallbacks(refreshTask);
        activity.photoList.postOnAnimation(refreshTask);
    }

    /**
     * favorites and videos ignore the album. trash returns the trash list itself, not a copy.
     * Every other mode filters by album, and with an empty album the input list itself is
     * returned.
     */
    public static List filterItems(List items, List trash, Set favorites, String mode, String album) {
        String str = mode;
        // String switch: the hash picks a case, and equals confirms it, so a hash collision falls
        // through to the album filter.
        switch (str.hashCode()) {
            case -1785238953:
                if (str.equals("favorites")) {
                    List arrayList = new ArrayList<>();
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        Object next = it.next();
                        if (favorites.contains(((MediaItem) next).id)) {
                            arrayList.add(next);
                        }
                    }
                    return arrayList;
                }
                break;
            case -816678056:
                if (str.equals("videos")) {
                    List arrayList2 = new ArrayList<>();
                    Iterator it2 = items.iterator();
                    while (it2.hasNext()) {
                        Object next2 = it2.next();
                        if (((MediaItem) next2).isVideo()) {
                            arrayList2.add(next2);
                        }
                    }
                    return arrayList2;
                }
                break;
            case 110621496:
                if (str.equals("trash")) {
                    return trash;
                }
                break;
        }
        if (album.length() == 0) {
            return items;
        }
        List arrayList3 = new ArrayList<>();
        Iterator it3 = items.iterator();
        while (it3.hasNext()) {
            Object next3 = it3.next();
            // Folder match is exact string equality.
            if (((MediaItem) next3).folder.equals(album)) {
                arrayList3.add(next3);
            }
        }
        return arrayList3;
    }

    public static List currentItems(GalleryActivity activity) {
        return filterItems(activity.allItems, activity.trashItems, activity.favoriteIds, activity.viewMode, activity.albumPath);
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, 0).show();
    }

    /**
     * Removing is always allowed. Adding stops at 100 selected ids. The UI refreshes even when the
     * cap rejects the add.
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

    public final void verifyPro() {
        // The verifying flag keeps a second verification from starting while one runs. Nothing in
        // this method resets it.
        if (verifying || isFinishing() || isDestroyed()) {
            return;
        }
        verifying = true;
        noteView.setText("\u6b63\u5728\u9a8c\u8bc1 Sync PRO\u2026");
        // The note shows only when no earlier verification succeeded.
        noteView.setVisibility(proVerified ? 8 : 0);
        progressBar.setVisibility(0);
        accessChecker.startLogin(new ActivityAction(22, this), new LoadCallback(7, this));
    }

    @Override
    public final boolean canSwipeBack(MotionEvent event) {
        // Swipe-back is disabled while the viewer is open, so gestures reach the image.
        return viewerLayout == null;
    }

    public final TextView createIconButton(String text, String description, ActionCallback action) {
        float baseSize = 16.0F;
        TextView button = createTextView(text, 16.0F);
        // Arrow, menu and heart glyphs get a larger base size of 24 and a higher cap of 27.
        if (ListUtils.listOf(new String[]{"\u2039", "\u203a", "\u22ef", "\u2661", "\u2665"}).contains(text)) {
            baseSize = 24.0F;
        }
        String displaySize = getSharedPreferences("sync_file_settings", 0).getString("display_size", "standard");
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
        // An unknown or missing display_size preference falls back to STANDARD.
        float scaled = (size == null ? DisplaySize.STANDARD : size).scale * baseSize;
        float fontScale = button.getResources().getConfiguration().fontScale;
        // Follows the system font scale, capped so symbols still fit the button
        button.setTextSize(0,
                Math.min(scaled * (fontScale < 1.0F ? 1.0F : fontScale), baseSize > 20.0F ? 27.0F : 19.0F)
                * button.getResources().getDisplayMetrics().density);
        button.setContentDescription(description);
        button.setMinHeight(dp(48));
        button.setFocusable(true);
        ColorStateList colorStateList = ColorStateList.valueOf(Color.rgb(48, 64, 84));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0);
        background.setCornerRadius((float) dp(22));
        button.setBackground(new RippleDrawable(colorStateList, background, null));
        button.setOnClickListener(new ClickListener(5, action));
        return button;
    }

    public final void bindViewer(MediaItem item) {
        String name = item.name;
        ZoomImageView zoomImageView = viewerImage;
        if (zoomImageView == null) {
            return;
        }
        TextView textView = counterView;
        if (textView != null) {
            textView.setText((viewerIndex + 1) + " / " + visibleItems.size());
        }
        TextView textView2 = fileNameView;
        if (textView2 != null) {
            textView2.setText(name);
        }
        TextView textView3 = favoriteButton;
        if (textView3 != null) {
            textView3.setText(favoriteIds.contains(item.id) ? "\u2665" : "\u2661");
        }
        TextView textView4 = playButton;
        if (textView4 != null) {
            textView4.setVisibility(item.isVideo() ? 0 : 8);
        }
        LinearLayout linearLayout = viewerControls;
        if (linearLayout != null) {
            linearLayout.setVisibility(0);
        }
        // Labels refresh on every call. The image reloads only when rw.c does not hold for
        // viewerPath and the item's key.
        if (Checks.areEqual(viewerPath, item.getKey())) {
            return;
        }
        viewerPath = item.getKey();
        // Clears any leftover swipe offset or running animation from the previous item.
        zoomImageView.animate().cancel();
        zoomImageView.setTranslationX(0.0f);
        // Cancel the pending load before clearing the drawable, so a late result for the previous
        // item cannot land on this view.
        imageLoader.cancel(zoomImageView);
        zoomImageView.setImageDrawable(null);
        zoomImageView.setContentDescription("\u7167\u7247 ".concat(name));
        long t = SystemClock.elapsedRealtime();
        imageLoader.load(zoomImageView, item, true, new LoadCallback(t, this));
    }

    public final void checkStoragePermission() {
        int version = Build.VERSION.SDK_INT;
        // && binds tighter than ||, so access counts as granted either as all-files manager on API
        // 30+, or when (below API 29 or legacy storage) the storage root can be listed. The same
        // test appears in onRequestPermissionsResult and onResume and must stay in step.
        if (version >= 30 && Environment.isExternalStorageManager() || (version < 29 || Environment.isExternalStorageLegacy())
                && Environment.getExternalStorageDirectory().listFiles() != null) {
            needsStoragePermission = false;
            loadMedia();
            return;
        }
        needsStoragePermission = true;
        progressBar.setVisibility(8);
        noteView.setText("\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u8bfb\u53d6\u76f8\u518c");
        noteView.setVisibility(0);
        // Scoped storage on API 29+ cannot be granted from the runtime dialog, so the user is sent
        // to settings: the all-files screen on 30+, the app details screen on 29.
        // needsStoragePermission stays true so onResume checks again on return.
        if (version >= 29 && !Environment.isExternalStorageLegacy()) {
            Object result;
            try {
                startActivity(new Intent(version >= 30 ? "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"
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
        requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_CODE);
    }

    /**
     * Callable with no viewer open, since every step checks for null. Cancelling before removing
     * the view stops a pending load from writing into a detached image.
     */
    public final void closeViewer() {
        ZoomImageView zoomImageView = viewerImage;
        if (zoomImageView != null) {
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

    public final void showConfirmDialog(String title, String message, String positive, ActionCallback action) {
        AlertBuilder builder = new AlertBuilder(this);
        builder.cancelable = true;
        builder.title = title;
        builder.message = message;
        builder.setPositiveButton(positive, new DialogClickAction(1, action));
        builder.setNegativeButton("\u53d6\u6d88", null);
        builder.show();
    }

    public final void showOptionsDialog(String title, List options, int[] selected) {
        // No dialog is shown once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertBuilder builder = new AlertBuilder(this);
        builder.cancelable = true;
        builder.title = title;
        // Labels keep the order of options, so a chosen index refers to the same entry in options.
        ArrayList labels = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(options));
        Iterator it = options.iterator();
        while (it.hasNext()) {
            labels.add((String) ((Pair2) it.next()).first);
        }
        CharSequence[] items = (CharSequence[]) labels.toArray(new String[0]);
        DialogClickAction listener = new DialogClickAction(0, options);
        builder.items = ArrayUtils.toList(items);
        builder.itemListener = listener;
        // The selection array is copied, so the dialog does not share the caller's array.
        int[] copyOf = Arrays.copyOf(selected, selected.length);
        builder.checkedItems = Arrays.copyOf(copyOf, copyOf.length);
        builder.setNegativeButton("\u8fd4\u56de", null);
        new AlertDialog(builder.context, builder).show();
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel. Density 1.5: dp(48) gives 72.5, truncated to 72; density
        // 2.75: dp(10) gives 28.
        return (int) ((getResources().getDisplayMetrics().density * value) + 0.5f);
    }

    @Override
    public final void onBackPressed() {
        // Back is blocked while an operation runs. Otherwise it closes the viewer, leaves
        // selection, leaves an album, returns to photos from any non-tab mode, and only then
        // finishes.
        if (busy) {
            showToast("\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        if (viewerLayout != null) {
            closeViewer();
            refreshUi();
            // A reload that was held back while the viewer was open runs now.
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
            albumPath = "";
            viewMode = "albums";
            refreshUi();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(-16777216);
        getWindow().setNavigationBarColor(-16777216);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        if (Build.VERSION.SDK_INT >= 30) {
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
        // A saved state without a mode restores "photos". A missing album restores "" (no album
        // open).
        if (savedInstanceState == null || (mode = savedInstanceState.getString(STATE_MODE)) == null) {
            mode = "photos";
        }
        viewMode = mode;
        String album = savedInstanceState == null ? null : savedInstanceState.getString(STATE_ALBUM);
        albumPath = album == null ? "" : album;
        GalleryGrid previousList = photoList;
        if (previousList != null) {
            previousList.removeCallbacks(refreshTask);
        }
        suppressUpdates = false;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-16777216);
        rootLayout = frameLayout;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(0, dp(10), 0, 0);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setGravity(16);
        linearLayout2.setPadding(dp(20), 0, dp(20), 0);
        linearLayout2.addView(createIconButton("\u2039", "\u8fd4\u56de", new ActivityAction(1, this)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView2 = createTextView("\u76f8\u518c", 16.0f);
        titleView2.setTypeface(titleView2.getTypeface(), 1);
        titleView2.setMaxLines(1);
        titleView2.setEllipsize(TextUtils.TruncateAt.END);
        String displaySize = getSharedPreferences("sync_file_settings", 0).getString("display_size", "standard");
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
        float scaled = (size == null ? DisplaySize.STANDARD : size).scale * 16.0F;
        float fontScale = titleView2.getResources().getConfiguration().fontScale;
        titleView2.setTextSize(0,
                Math.min(scaled * (fontScale < 1.0F ? 1.0F : fontScale), 19.0F)
                * titleView2.getResources().getDisplayMetrics().density);
        titleView2.setVisibility(8);
        titleView = titleView2;
        linearLayout2.addView(titleView2, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout linearLayout4 = new LinearLayout(this);
        photoTab = createIconButton("\u7167\u7247", "\u7167\u7247", new ActivityAction(2, this));
        albumTab = createIconButton("\u76f8\u518c", "\u76f8\u518c", new ActivityAction(3, this));
        linearLayout4.addView(photoTab, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        linearLayout4.addView(albumTab, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        tabs = linearLayout4;
        linearLayout2.addView(linearLayout4, new LinearLayout.LayoutParams(0, -2, 1.0f));
        linearLayout2.addView(createIconButton("\u22ef", "\u76f8\u518c\u83dc\u5355", new ActivityAction(4, this)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        linearLayout.addView(linearLayout2);
        ProgressBar progressBar3 = new ProgressBar(this, null, 16842872);
        progressBar3.setIndeterminate(true);
        progressBar3.setIndeterminateTintList(ColorStateList.valueOf(-8800513));
        progressBar = progressBar3;
        linearLayout.addView(progressBar3, new LinearLayout.LayoutParams(-1, dp(2)));
        TextView noteView2 = createTextView("\u6b63\u5728\u9a8c\u8bc1 Sync PRO\u2026", 11.0f);
        noteView2.setPadding(dp(24), dp(3), dp(24), dp(3));
        noteView2.setTextColor(-6444872);
        noteView = noteView2;
        linearLayout.addView(noteView2, new LinearLayout.LayoutParams(-1, -2));
        GalleryGrid grid = new GalleryGrid(this);
        grid.setPadding(dp(18), 0, dp(18), dp(56));
        grid.setClipToPadding(false);
        grid.setHasFixedSize(true);
        grid.setItemAnimator(null);
        grid.setItemViewCacheSize(12);
        // Limit recycled thumbnail holders to 12
        grid.getRecycledViewPool().setMaxRecycledViews(1, 12);
        grid.setOverScrollMode(1);
        photoList = grid;
        photoAdapter = new MediaAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(new SpanSizeLookup(this));
        photoList.setLayoutManager(gridLayoutManager);
        photoList.setAdapter(photoAdapter);
        ScrollListener scrollListener = new ScrollListener(1, this);
        photoList.addOnScrollListener(scrollListener);
        linearLayout.addView(photoList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        rootLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout linearLayout6 = new LinearLayout(this);
        linearLayout6.setGravity(17);
        linearLayout6.setPadding(dp(24), dp(4), dp(24), dp(26));
        linearLayout6.setBackgroundColor(-16777216);
        linearLayout6.addView(createIconButton("\u5220\u9664", "\u5220\u9664\u6240\u9009", new ActivityAction(5, this)),
                new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        linearLayout6.addView(createIconButton("\u53d6\u6d88", "\u53d6\u6d88\u9009\u62e9", new ActivityAction(6, this)),
                new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        linearLayout6.setVisibility(8);
        selectionBar = linearLayout6;
        rootLayout.addView(linearLayout6, new FrameLayout.LayoutParams(-1, -2, 80));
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
        // Bumping both tokens makes any in-flight load or filter result carry an out-of-date
        // token.
        loadToken++;
        queryToken++;
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        Future future = pendingLoad;
        if (future != null) {
            future.cancel(true);
        }
        if (observerRegistered) {
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
        closeViewer();
        ImageLoader imageLoader2 = imageLoader;
        imageLoader2.released = true;
        Iterable values = imageLoader2.tasks.values();
        for (ImageTask task : (Iterable<ImageTask>) values) {
            imageLoader2.cancelTask(task);
        }
        imageLoader2.tasks.clear();
        Choreographer.getInstance().removeFrameCallback(imageLoader2.frameCallback);
        imageLoader2.queued.clear();
        imageLoader2.frameScheduled = false;
        imageLoader2.executor.shutdownNow();
        imageLoader2.handler.removeCallbacksAndMessages(null);
        imageLoader2.cache.evictAll();
        ioExecutor.shutdownNow();
        queryExecutor.shutdownNow();
        accessChecker.destroy();
        membership.shutdown();
        // Cleared last, after the executors are shut down, so anything posted while tasks stop is
        // dropped too.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        accessChecker.backgroundHandler.active = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or arriving after verification was lost, are ignored.
        if (requestCode != PERMISSION_CODE || !proVerified) {
            return;
        }
        needsStoragePermission = false;
        int version = Build.VERSION.SDK_INT;
        // Actual storage access is checked rather than grantResults. needsStoragePermission is
        // cleared either way.
        if (version >= 30 && Environment.isExternalStorageManager() || (version < 29 || Environment.isExternalStorageLegacy())
                && Environment.getExternalStorageDirectory().listFiles() != null) {
            loadMedia();
            return;
        }
        noteView.setText("\u672a\u83b7\u5f97\u5b58\u50a8\u6743\u9650");
        noteView.setVisibility(0);
        showToast("\u8bf7\u6388\u4e88\u5b58\u50a8\u6743\u9650\u540e\u91cd\u65b0\u8fdb\u5165\u76f8\u518c");
    }

    @Override
    public final void onResume() {
        super.onResume();
        accessChecker.resumeLogin();
        // The flag prevents a second registration. onStop unregisters and clears it, so the
        // observer only runs while visible.
        if (!observerRegistered) {
            getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, mediaObserver);
            observerRegistered = true;
        }
        if (proVerified) {
            AccountSession info = new SessionStore(getApplicationContext()).currentSession();
            // An absent account counts as id 0. Any change from the verified account drops access
            // and clears the data through showVerifyError.
            if ((info != null ? info.user.id : 0L) != accountId) {
                showVerifyError("\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1 Pro");
                return;
            }
            // Verification expires 300000 ms (five minutes) after verifiedAt. The grid is emptied
            // and the viewer closed before verifying again, so no items stay on screen while
            // unverified.
            if (SystemClock.elapsedRealtime() - verifiedAt > 300000L) {
                proVerified = false;
                closeViewer();
                photoAdapter.submitList(EmptyList.INSTANCE);
                verifyPro();
                return;
            }
            // When permission was missing but is now present, leave the block and run the check,
            // which loads media. Otherwise the check runs only if a reload is pending, even if
            // permission is still missing.
            permissionCheck: {
                if (needsStoragePermission) {
                    int version = Build.VERSION.SDK_INT;
                    if (version >= 30 && Environment.isExternalStorageManager() || (version < 29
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
        // Keys must match those read in onCreate.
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
        // Forces a reload on the next resume, since changes while stopped are not observed.
        needsReload = true;
        LruCache cache = imageLoader.cache;
        // Halves the cache. For example, a maxSize of 40 trims it down to 20.
        cache.trimToSize(cache.maxSize() / 2);
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        LruCache cache = imageLoader.cache;
        cache.trimToSize(cache.maxSize() / 2);
        super.onTrimMemory(level);
    }

    public final TextView createTextView(String text, float textSize) {
        TextView textView = new TextView(this);
        textView.setText(text);
        String displaySize = getSharedPreferences("sync_file_settings", 0).getString("display_size", "standard");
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
        textView.setGravity(17);
        textView.setTextColor(-1);
        return textView;
    }

    /**
     * The operation's item count is the size of items.
     */
    public final void runWithItems(List items, String title, ListCallback action) {
        startOperation(items.size(), title, new ItemsAction(8, items, action));
    }

    public final void startOperation(int itemCount, String title, ActionCallback onComplete) {
        if (!proVerified || busy) {
            return;
        }
        // busy is set before the task is queued. While it is true, loadMedia, startOperation and
        // back navigation all do nothing.
        busy = true;
        // Any running load is invalidated first, so its results cannot overwrite the data the
        // operation changes.
        loadToken++;
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        loading = false;
        progressBar.setVisibility(0);
        OperationTask operationTask = new OperationTask(onComplete, this, itemCount, title, 6);
        ioExecutor.execute(operationTask);
    }

    public final void loadMedia() {
        if (!proVerified || busy || isDestroyed()) {
            return;
        }
        // Only the newest load keeps a live signal and a matching loadToken. needsReload is
        // cleared up front, so posted reload requests stop until something sets it again.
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
        // The bar shows only for a first load with the viewer closed. Later reloads update the
        // list without it.
        progressBar.setVisibility(allItems.isEmpty() && viewerLayout == null ? 0 : 4);
        noteView.setText(allItems.isEmpty() ? "\u6b63\u5728\u8bfb\u53d6\u7167\u7247\u2026"
                : "\u6b63\u5728\u66f4\u65b0\u76f8\u518c\u2026");
        // The note is hidden once items exist, and in trash mode.
        noteView.setVisibility(!allItems.isEmpty() || Checks.areEqual(viewMode, "trash") ? 8 : 0);
        ioExecutor.execute(new LoadTask(this, signal, token, 5));
    }

    public final void refreshUi() {
        if (!proVerified || isDestroyed()) {
            return;
        }
        if (suppressUpdates || photoList.getScrollState() != 0) {
            refreshPending = true;
            return;
        }
        // While the list scrolls or updates are suppressed, the refresh is only marked pending and
        // replayed by loadVisibleThumbnails.
        AbstractCollection selected = selectedIds;
        String title;
        if (selectionMode) {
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
                        title = new File(albumPath).getName();
                        break;
                    }
                    title = "\u76f8\u518c";
                    break;
            }
        }
        titleView.setText(title);
        // Tabs show only at top level, in photos or albums with no open album and no selection.
        // The title takes their place otherwise.
        boolean tabsVisible = !selectionMode && albumPath.length() == 0
                && ListUtils.listOf(new String[]{"photos", "albums"}).contains(viewMode);
        titleView.setVisibility(tabsVisible ? 8 : 0);
        tabs.setVisibility(tabsVisible ? 0 : 8);
        selectionBar.setVisibility(selectionMode ? 0 : 8);
        // The extra bottom padding keeps the last row clear of the selection bar. Padding is reset
        // only when it changes.
        int bottomPadding = dp(selectionMode ? 88 : 56);
        if (photoList.getPaddingBottom() != bottomPadding) {
            int paddingLeft = photoList.getPaddingLeft();
            int paddingTop = photoList.getPaddingTop();
            photoList.setPadding(paddingLeft, paddingTop, photoList.getPaddingRight(), bottomPadding);
        }
        photoTab.setTextColor(Checks.areEqual(viewMode, "photos") ? -8800513 : -6444872);
        albumTab.setTextColor(Checks.areEqual(viewMode, "albums") ? -8800513 : -6444872);
        progressBar.setVisibility(!loading || !allItems.isEmpty() || viewerLayout != null ? 4 : 0);
        // Field values are captured into locals before submission, so the filter task works from
        // one consistent set of inputs.
        List all = allItems;
        List trash = trashItems;
        Set favorites = favoriteIds;
        String mode = viewMode;
        String folder = albumPath;
        Set set = CollectionUtils.toSet(selected);
        boolean mark = selectionMode;
        // Each submission gets a new token and cancels the previous filter, so only the latest
        // request's result matches queryToken.
        int token = queryToken + 1;
        queryToken = token;
        Future future = pendingLoad;
        if (future != null) {
            future.cancel(true);
        }
        FilterTask filterTask = new FilterTask(this, all, trash, favorites, mode, folder, mark, set, token);
        pendingLoad = queryExecutor.submit(filterTask);
    }

    public final void showVerifyError(String message) {
        proVerified = false;
        loadToken++;
        CancellationSignal cancellationSignal = loadSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        // All data and the viewer are cleared, so nothing stays visible without verification.
        EmptyList empty = EmptyList.INSTANCE;
        allItems = empty;
        trashItems = empty;
        closeViewer();
        photoAdapter.submitList(empty);
        progressBar.setVisibility(8);
        noteView.setText(message);
        noteView.setVisibility(0);
        // The options dialog opens with no item checked.
        Pair2[] options = new Pair2[3];
        options[0] = new Pair2("\u67e5\u770b Pro \u6743\u76ca", new ActivityAction(19, this));
        options[1] = new Pair2("\u91cd\u65b0\u9a8c\u8bc1", new ActivityAction(20, this));
        options[2] = new Pair2("\u8fd4\u56de", new ActivityAction(21, this));
        showOptionsDialog("Sync PRO", ListUtils.listOf(options), new int[0]);
    }

    /**
     * An out-of-range viewerIndex closes the viewer. An open viewer is only rebound; the layout is
     * built once.
     */
    public final void showViewer() {
        List list = visibleItems;
        MediaItem item = (MediaItem) CollectionUtils.getOrNull(list, viewerIndex);
        if (item == null) {
            closeViewer();
            return;
        }
        progressBar.setVisibility(4);
        if (viewerLayout != null) {
            bindViewer(item);
            return;
        }
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(-16777216);
        ZoomImageView zoomImageView = new ZoomImageView(this);
        // viewerImage is assigned before bindViewer runs, since bindViewer returns early without
        // it.
        viewerImage = zoomImageView;
        zoomImageView.setContentDescription("\u7167\u7247 ".concat(item.name));
        frameLayout.addView(zoomImageView, new FrameLayout.LayoutParams(-1, -1));
        zoomImageView.setOnTouchListener(new TouchHandler(zoomImageView, new FloatState(), new FloatState(), new FlagState(), new FlagState(), new FlagState(), this));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        linearLayout.setPadding(dp(28), dp(14), dp(28), dp(18));
        linearLayout.setBackgroundColor(Color.argb(185, 0, 0, 0));
        TextView textView2 = createTextView("", 11.0f);
        textView2.setContentDescription("\u7167\u7247\u5e8f\u53f7");
        counterView = textView2;
        linearLayout.addView(textView2);
        TextView textView3 = createTextView("", 10.0f);
        textView3.setMaxLines(1);
        textView3.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        fileNameView = textView3;
        linearLayout.addView(textView3);
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setGravity(17);
        linearLayout3.addView(createIconButton("\u2039", "\u4e0a\u4e00\u5f20", new ActivityAction(13, this)),
                new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        TextView favoriteIconButton = createIconButton("\u2661", "\u6536\u85cf\u7167\u7247", new ActivityAction(14, this));
        favoriteButton = favoriteIconButton;
        linearLayout3.addView(favoriteIconButton, new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        linearLayout3.addView(createIconButton("\u22ef", "\u7167\u7247\u64cd\u4f5c", new ActivityAction(15, this)),
                new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        linearLayout3.addView(createIconButton("\u203a", "\u4e0b\u4e00\u5f20", new ActivityAction(16, this)),
                new LinearLayout.LayoutParams(0, dp(48), 1.0f));
        linearLayout.addView(linearLayout3);
        viewerControls = linearLayout;
        frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -2, 80));
        TextView backButton = createIconButton("\u2039", "\u8fd4\u56de\u76f8\u518c", new ActivityAction(17, this));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp(48), dp(48), 49);
        layoutParams.topMargin = dp(12);
        frameLayout.addView(backButton, layoutParams);
        TextView playIconButton = createIconButton("\u25b6", "\u64ad\u653e\u89c6\u9891", new ActivityAction(18, this));
        playButton = playIconButton;
        frameLayout.addView(playIconButton, new FrameLayout.LayoutParams(dp(64), dp(64), 17));
        // Tapping the image toggles the control panel.
        zoomImageView.setOnClickListener(new VisibilityToggle(1, linearLayout));
        viewerLayout = frameLayout;
        rootLayout.addView(frameLayout, new FrameLayout.LayoutParams(-1, -1));
        bindViewer(item);
    }

    public final boolean moveViewer(int delta) {
        int target = viewerIndex + delta;
        if (target >= 0 && target < visibleItems.size()) {
            // bindViewer always makes the controls visible, so their previous visibility is saved
            // here and restored after the move. Example: 5 items, index 4, delta +1 gives 5, which
            // is refused with a toast.
            int visibility = viewerControls == null ? 0 : viewerControls.getVisibility();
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

    public final void switchMode(String mode) {
        // Without verification, a mode switch only starts verification.
        if (!proVerified) {
            verifyPro();
            return;
        }
        switchingMode = true;
        closeViewer();
        selectionMode = false;
        selectedIds.clear();
        // Switching mode always drops the open album, the selection and the viewer.
        albumPath = "";
        viewMode = mode;
        photoList.stopScroll();
        refreshUi();
    }
}
