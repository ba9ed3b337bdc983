/*
 * Decides, gesture by gesture, whether a one-finger drag on the viewer's image becomes a
 * horizontal swipe between photos. The start point and three flags live in holder objects given to
 * the constructor. ACTION_DOWN resets them, and the first move beyond the view's touch slop
 * settles the gesture as a swipe or a decline. Later moves translate the view; up or cancel then
 * moves the viewer or animates the view back, and asks the activity to load the visible
 * thumbnails. A false return passes the event on to the image, so only swipe events are consumed.
 */
package com.cyvevel.sync.obf;

import android.view.MotionEvent;
import android.view.View;

import com.cyvevel.sync.core.FlagState;
import com.cyvevel.sync.core.ZoomImageView;
import com.cyvevel.sync.gallery.GalleryActivity;

/**
 * Swipes between the viewer's photos. A mostly horizontal one-finger drag on a fitted image moves
 * the image with the finger; let go past a quarter of the width, it shows the next or previous
 * photo, otherwise it slides back. Every other gesture (zoom, pan, taps) goes to the image.
 */
public final class TouchHandler implements View.OnTouchListener {
    public final ZoomImageView view;
    public final FloatState downX;
    public final FloatState downY;
    public final FlagState swiping;
    public final FlagState multiTouch;
    public final FlagState declined;
    public final GalleryActivity activity;

    public TouchHandler(ZoomImageView view, FloatState downX, FloatState downY, FlagState swiping, FlagState multiTouch,
            FlagState declined, GalleryActivity activity) {
        this.view = view;
        this.downX = downX;
        this.downY = downY;
        this.swiping = swiping;
        this.multiTouch = multiTouch;
        this.declined = declined;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, since the view itself moves during a swipe
        float dx = event.getRawX() - this.downX.value;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX.value = event.getRawX();
                this.downY.value = event.getRawY();
                this.swiping.value = false;
                this.multiTouch.value = false;
                this.declined.value = false;
                // Returns false so the image still receives the down event and starts its own zoom
                // and tap handling.
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.multiTouch.value = true;
                // A second finger rules out starting a swipe, but a swipe already under way keeps
                // consuming events, so the image never sees the extra pointer.
                return this.swiping.value;
            case MotionEvent.ACTION_MOVE:
                if (!this.swiping.value) {
                    // A scale above 1.05 counts as zoomed, so the drag stays the image's pan.
                    if (this.multiTouch.value || this.declined.value || this.view.scale > 1.05f) {
                        return false;
                    }
                    float dy = event.getRawY() - this.downY.value;
                    // Below the slop on both axes the gesture stays undecided and the next move
                    // tests again. For example, with a slop of 16, dx 10 and dy 5 is still
                    // undecided.
                    if (Math.abs(dx) < this.view.touchSlop && Math.abs(dy) < this.view.touchSlop) {
                        return false;
                    }
                    // A mostly vertical drag stays with the image for the rest of the gesture.
                    if (Math.abs(dx) <= Math.abs(dy)) {
                        // Equal distances decline too. The flag stops later moves from testing
                        // again, even if the drag then turns horizontal.
                        this.declined.value = true;
                        return false;
                    }
                    this.swiping.value = true;
                    // The grid behind holds its updates until the swipe ends.
                    this.activity.suppressUpdates = true;
                }
                // The offset is measured from the down point rather than the last move, so the
                // image stays under the finger, including the slop distance already covered.
                this.view.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!this.swiping.value) {
                    // Not a swipe: the image handles the release, such as a tap.
                    return false;
                }
                // Cleared before the outcome is decided, so the grid's updates resume on every
                // path.
                this.swiping.value = false;
                this.activity.suppressUpdates = false;
                // A move rebinds the viewer, which resets the offset.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || Math.abs(dx) < this.view.getWidth() / 4.0f
                        || !this.activity.moveViewer(dx < 0.0f ? 1 : -1)) {
                    // Reached on cancel, when the drag is under a quarter of the width (80 px on a
                    // 360 px view, where 90 is needed), or when moveViewer returns false. A
                    // leftward drag (dx < 0) asks for +1 and a rightward one for -1.
                    this.view.animate().translationX(0.0f).setDuration(150L);
                }
                // Runs after every swipe, so the grid catches up now that its updates are allowed
                // again.
                GalleryActivity.loadVisibleThumbnails(this.activity);
                return true;
            default:
                return false;
        }
    }
}
