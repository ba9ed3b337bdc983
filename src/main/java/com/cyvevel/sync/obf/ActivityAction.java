/*
 * Dispatches every gallery control through one ActionCallback class: invoke first reads the mode,
 * the visible list and the photo under the viewer, then switches on kind. Dialog entries are
 * themselves ActivityActions with other kinds, so picking one re-enters invoke; for example, kind
 * 4 offers kinds 7, 8 and 9, and kind 15 offers 11 and 12. Deletions from the grid and from the
 * viewer both go through confirmDelete, which hands the items to ItemsAction 9 once confirmed.
 */
package com.cyvevel.sync.obf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyvevel.sync.ReaderActivity;
import com.cyvevel.sync.SyncMembershipActivity;
import com.cyvevel.sync.core.ActionCallback;
import com.cyvevel.sync.core.Pair;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.Unit;
import com.cyvevel.sync.gallery.GalleryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The gallery's buttons and menu entries, one kind per action. Actions on "the photo" act on the
 * one the viewer shows.
 */
public final class ActivityAction implements ActionCallback {
    public final int kind;
    public final GalleryActivity activity;

    public ActivityAction(int kind, GalleryActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        GalleryActivity activity = this.activity;
        String mode = activity.viewMode;
        List visible = activity.visibleItems;
        // The photo the viewer shows, or null when the viewer is closed
        MediaItem current = activity.viewerLayout != null && activity.viewerIndex < visible.size()
                ? (MediaItem) visible.get(activity.viewerIndex) : null;
        // current is null when viewerIndex is at or past the end of the visible list; kinds 11,
        // 12, 14, 15 and 18 then do nothing.
        switch (this.kind) {
            // Kinds 0 and 20 share one handler, as do kinds 1 and 17 below.
            case 0:
            case 20:
                activity.verifyPro();
                break;
            case 1:
            case 17:
                activity.onBackPressed();
                break;
            case 2:
                activity.switchMode("photos");
                break;
            case 3:
                activity.switchMode("albums");
                break;
            case 4: {
                // The entry of the current mode is shown checked.
                int checked = Arrays.asList("favorites", "videos", "trash").indexOf(mode);
                // indexOf gives -1 in photos or albums mode, so no entry is checked; in videos
                // mode it gives 1 and the second entry shows checked, since the dialog uses only
                // the first index.
                activity.showOptionsDialog("\u76f8\u518c", Arrays.asList(
                        new Pair("\u6211\u7684\u6536\u85cf", new ActivityAction(7, activity)),
                        new Pair("\u89c6\u9891", new ActivityAction(8, activity)),
                        new Pair("\u6700\u8fd1\u5220\u9664", new ActivityAction(9, activity))),
                        checked < 0 ? new int[0] : new int[]{checked});
                break;
            }
            case 5: {
                // Selected items are collected in the current list's order; selected ids with no
                // item there are ignored, and an empty result shows no dialog.
                ArrayList selected = new ArrayList();
                for (Object item : GalleryActivity.currentItems(activity)) {
                    if (activity.selectedIds.contains(((MediaItem) item).id)) {
                        selected.add(item);
                    }
                }
                if (!selected.isEmpty()) {
                    confirmDelete(activity, selected);
                }
                break;
            }
            case 6:
                // Selection is dropped before refreshUi, so the grid redraws without marks.
                activity.selectionMode = false;
                activity.selectedIds.clear();
                activity.refreshUi();
                break;
            case 7:
                activity.switchMode("favorites");
                break;
            case 8:
                activity.switchMode("videos");
                break;
            case 9:
                activity.switchMode("trash");
                break;
            case 11:
                if (current != null) {
                    confirmDelete(activity, Collections.singletonList(current));
                }
                break;
            case 12:
                if (current != null) {
                    // Restores the shown photo by handing it, as a one-item list, to runWithItems
                    // with ListCallback 1.
                    activity.runWithItems(Collections.singletonList(current), "\u6062\u590d", new ListCallback(1, activity));
                }
                break;
            case 13:
                // Kinds 13 and 16 step the viewer back or forward by one.
                activity.moveViewer(-1);
                break;
            case 14: {
                if (current == null) {
                    break;
                }
                // Favourites are kept as MediaStore ids in the app's preferences; a new set is
                // stored each time.
                LinkedHashSet favorites = new LinkedHashSet(activity.favoriteIds);
                // remove returns false when the id was absent, so one call toggles: a favourite is
                // removed and any other photo is added.
                if (!favorites.remove(current.id)) {
                    favorites.add(current.id);
                }
                activity.favoriteIds = favorites;
                // The copied set is both kept in favoriteIds and saved under "favorites" in the
                // "gallery" preferences, and then the viewer and the grid redraw.
                activity.getSharedPreferences("gallery", Context.MODE_PRIVATE).edit().putStringSet("favorites", favorites).apply();
                activity.bindViewer(current);
                activity.refreshUi();
                break;
            }
            case 15:
                if (current == null) {
                    break;
                }
                // Trash offers restore (12) and permanent delete (11); the other modes offer
                // delete (11) only.
                if (mode.equals("trash")) {
                    activity.showOptionsDialog("\u7167\u7247\u64cd\u4f5c", Arrays.asList(
                            new Pair("\u6062\u590d", new ActivityAction(12, activity)),
                            new Pair("\u5f7b\u5e95\u5220\u9664", new ActivityAction(11, activity))), new int[0]);
                } else {
                    activity.showOptionsDialog("\u7167\u7247\u64cd\u4f5c", Collections.singletonList(
                            new Pair("\u5220\u9664", new ActivityAction(11, activity))), new int[0]);
                }
                break;
            case 16:
                activity.moveViewer(1);
                break;
            case 18:
                // Videos play in the app's own viewer, which reads the MediaStore URI.
                if (current != null) {
                    // The item's MIME type goes with the URI, and its name travels as the
                    // display_name extra.
                    activity.startActivity(new Intent(activity, ReaderActivity.class).setDataAndType(current.uri, current.mimeType)
                            .putExtra("display_name", current.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
                break;
            case 19:
                activity.startActivity(new Intent(activity, SyncMembershipActivity.class));
                break;
            case 21:
                activity.finish();
                break;
            // Any kind not listed above lands here, and LoadCallback 8 receives the answer.
            default:
                // Kind 22, signed in: the backend's membership status (type 11) decides.
                SessionClient.submit(activity.membership, 11, null, null, new LoadCallback(8, activity), 6);
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * Asks before deleting. Items go to "recently deleted" on API 30+; in that view, and on older
     * systems that have none, they are deleted for good.
     */
    public static void confirmDelete(GalleryActivity activity, List items) {
        // R is API 30: deleting in trash mode is always permanent, and in the other modes it is
        // permanent below API 30, e.g. in photos mode on API 29.
        boolean permanent = activity.viewMode.equals("trash") || Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
        // Title and message carry the item count, e.g. 3 items; confirming runs ItemsAction 9 with
        // the same list.
        activity.showConfirmDialog(permanent ? "\u5f7b\u5e95\u5220\u9664" : "\u5220\u9664",
                permanent ? "\u5f7b\u5e95\u5220\u9664 " + items.size() + " \u9879\uff1f\u5220\u9664\u540e\u65e0\u6cd5\u6062\u590d\u3002"
                        : "\u5c06 " + items.size() + " \u9879\u79fb\u5230\u6700\u8fd1\u5220\u9664\uff1f",
                "\u5220\u9664", new ItemsAction(9, items, activity));
    }
}
