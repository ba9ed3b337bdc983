/*
 * Callback shared by three flows, chosen by kind. As a ValueFunction it reports a failed sign-in
 * or fades in the viewer image; as a JsonCallback it handles the membership answer. On success it
 * records the account and the time of verification, hides the note, refreshes, and only then asks
 * for storage access.
 */
package com.cyvevel.sync.obf;

import android.os.SystemClock;

import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.ApiException;
import com.cyvevel.sync.core.ValueFunction;
import com.cyvevel.sync.core.JsonCallback;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.Unit;
import com.cyvevel.sync.core.ZoomImageView;
import com.cyvevel.sync.gallery.GalleryActivity;

import org.json.JSONObject;

/**
 * Kind 7: the sign-in for verifyPro failed with a message. Kind 8: the membership answer for
 * verifyPro; a member gets in, and the media load. Kind 0: the viewer's
 * image arrived, loadStarted ms after boot.
 */
public final class LoadCallback implements ValueFunction, JsonCallback {
    public final int kind;
    public final long loadStarted;
    public final GalleryActivity activity;

    public LoadCallback(int kind, GalleryActivity activity) {
        this.kind = kind;
        this.loadStarted = 0L;
        this.activity = activity;
    }

    public LoadCallback(long loadStarted, GalleryActivity activity) {
        this.kind = 0;
        this.loadStarted = loadStarted;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        GalleryActivity activity = this.activity;
        if (this.kind == 7) {
            activity.verifying = false;
            // verifying is cleared even when the activity is gone, but no UI is touched then.
            if (!activity.isDestroyed()) {
                activity.showVerifyError((String) value);
            }
            return Unit.INSTANCE;
        }
        // A load slower than 200 ms fades in rather than popping up.
        ZoomImageView view = activity.viewerImage;
        // value is the loaded bitmap, and a null one skips the fade. Example: a load started at
        // 1000 ms that arrives at 1350 ms is 350 ms late, so the image fades in over 150 ms.
        if (value != null && view != null && SystemClock.elapsedRealtime() - this.loadStarted > 200L) {
            view.setAlpha(0.0f);
            view.animate().alpha(1.0f).setDuration(150L);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final void onResponse(JSONObject response, ApiException error) {
        GalleryActivity activity = this.activity;
        // Cleared before any early return, so a new check can start after any outcome.
        activity.verifying = false;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (error != null) {
            activity.showVerifyError(error.message);
            return;
        }
        // A missing answer or membership field counts as not a member.
        if (response == null || !response.optBoolean("membership")) {
            activity.showVerifyError("\u76f8\u518c\u9700\u8981 Sync PRO \u4f1a\u5458");
            return;
        }
        AccountSession session = new SessionStore(activity.getApplicationContext()).currentSession();
        // 0 stands for no signed-in session.
        activity.accountId = session != null ? session.user.id : 0L;
        // elapsedRealtime counts from boot and is not moved by wall-clock changes.
        activity.verifiedAt = SystemClock.elapsedRealtime();
        activity.proVerified = true;
        // 8 is View.GONE.
        activity.noteView.setVisibility(8);
        activity.refreshUi();
        // The permission check comes last, after the UI already shows the verified state.
        activity.checkStoragePermission();
    }
}
