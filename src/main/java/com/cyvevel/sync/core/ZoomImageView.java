/*
 * An image view that pans and zooms its drawable through an image matrix, driven by one-finger
 * drags, pinches with two or more fingers, double taps, and calls to fitToView, zoomAt and
 * zoomByStep. Touch moves only add damped amounts to pendingPanDx/Dy and pendingScaleFactor, and
 * post a single ZoomRunnable on the animation frame, with animationQueued keeping at most one
 * queued. settleScale, also called directly when a gesture ends or switches to multi-touch, folds
 * those amounts into scale and translation. Each matrix the view sets is baseScale times scale,
 * followed by translateX/Y, and applyTranslation keeps that translation within bounds.
 */
package com.cyvevel.sync.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ZoomImageView extends ImageView {

    /**
     * Limits on the user zoom relative to the fitted size, enforced by zoomAt, settleScale and
     * zoomByStep.
     */
    private static final float MIN_SCALE = 0.60f;
    private static final float MAX_SCALE = 64.0f;
    /**
     * Only 88% of finger travel becomes pan, so a 100px drag moves the image 88px.
     */
    private static final float PAN_TOUCH_DAMPING = 0.88f;
    private static final float PINCH_PAN_DAMPING = 0.82f;
    /**
     * Only 55% of each frame's span change becomes scale, so a span 10% wider gives a factor of
     * 1.055.
     */
    private static final float PINCH_SCALE_DAMPING = 0.55f;
    private static final float PINCH_START_THRESHOLD_FLOOR = 22.0f;
    private static final float PINCH_START_THRESHOLD_RATIO = 0.10f;
    private static final float PINCH_MIN_SPAN = 18.0f;
    /**
     * A second tap counts as a double tap within 320 ms and within 1.5 times touchSlop of the
     * first tap.
     */
    private static final long DOUBLE_TAP_TIMEOUT_MS = 320L;
    private static final float DOUBLE_TAP_SLOP_FACTOR = 1.5f;

    public final Matrix imageMatrix = new Matrix();
    /**
     * baseScale fits the drawable in the view, and scale is the user zoom on top of it, where 1
     * means fitted.
     */
    public float baseScale = 1f;
    public float scale = 1f;
    public float translateX;
    public float translateY;

    /**
     * The centroid from the previous multi-touch event, used to turn centroid movement into pan.
     */
    public float gestureAnchorX;
    public float gestureAnchorY;
    /**
     * The screen point that settleScale holds fixed while it applies a scale change.
     */
    public float scalePivotX;
    public float scalePivotY;
    /**
     * Becomes true once the pinch span has moved past the start threshold. Before that, a pinch
     * only pans.
     */
    public boolean pendingScaleTriggered;
    public float startSpan;
    public float lastSpan;
    public float pendingScaleFactor = 1f;

    /**
     * Pan accumulated since the last settleScale and not yet applied.
     */
    public float pendingPanDx;
    public float pendingPanDy;

    public boolean animationQueued;

    /**
     * multiTouchLatched stays set from the first multi-touch event until all fingers lift.
     * processedTwoPointerThisGesture means beginGesture has a baseline with at least two pointers.
     */
    public boolean multiTouchLatched;
    public boolean processedTwoPointerThisGesture;

    /**
     * The down position is used for the slop test, and the last position gives the per-event drag
     * delta.
     */
    public float touchDownX;
    public float touchDownY;
    public float lastTouchX;
    public float lastTouchY;
    public boolean dragging;

    /**
     * Records the last single tap for double-tap detection. It is reset to 0 after a double tap,
     * so a third tap starts a new pair.
     */
    public long lastTapUpTimeMs;
    public float lastTapUpX;
    public float lastTapUpY;

    public final int touchSlop;

    public ZoomImageView(@NonNull Context context) {
        super(context, null);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Uses the larger of the system slop and 18dp; at density 3, for example, 18dp rounds to
        // 54px.
        touchSlop = Math.max(configuration.getScaledTouchSlop(), dpToPx(18));
        // ImageView applies setImageMatrix only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        setFocusable(true);
        setOnLongClickListener(new LongPressHandler());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void fitToViewOf(@NonNull ZoomImageView view) {
        view.fitToView();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Handled on a later pass of the message loop rather than inside the size callback.
            post(new ZoomRunnable(this, 1));
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        post(new ZoomRunnable(this, 0));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // A new gesture clears all leftover pan, scale and pointer-mode state. It also stops
            // parents from intercepting, so a scrolling container cannot take over the drag.
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                dragging = false;
                multiTouchLatched = false;
                processedTwoPointerThisGesture = false;
                pendingScaleTriggered = false;
                pendingPanDx = 0f;
                pendingPanDy = 0f;
                pendingScaleFactor = 1f;
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                return true;

            default:
                break;
        }

        // Runs the first time two or more pointers appear. Pending single-finger pan is settled
        // first, then the pinch baseline is taken without moving the image.
        if (!multiTouchLatched && ev.getPointerCount() >= 2) {
            if (animationQueued) settleScale();
            dragging = false;
            multiTouchLatched = true;
            pendingPanDx = 0f;
            pendingPanDy = 0f;
            pendingScaleFactor = 1f;
            pendingScaleTriggered = false;
            beginGesture(ev, -1);
            ViewParent parent = getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        if (multiTouchLatched) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    if (ev.getPointerCount() >= 2) {
                        // After the pointer count drops below two, the baseline is stale. This
                        // re-takes it instead of applying a jump.
                        if (!processedTwoPointerThisGesture) {
                            beginGesture(ev, -1);
                            return true;
                        }

                        Pair<Float, Float> centroidPair = getCentroidExcluding(ev, -1);
                        float cx = centroidPair.first;
                        float cy = centroidPair.second;
                        float span = spanExcluding(ev, -1, cx, cy);

                        // Centroid motion becomes damped pan; a 10px centroid shift, for example,
                        // adds 8.2px.
                        pendingPanDx += PINCH_PAN_DAMPING * (cx - gestureAnchorX);
                        pendingPanDy += PINCH_PAN_DAMPING * (cy - gestureAnchorY);

                        // startSpan holds the span from beginGesture. Scaling starts
                        // only once the span moves by max(22, 10% of it); a 300px start span needs
                        // 30px.
                        if (!pendingScaleTriggered
                                && startSpan >= PINCH_MIN_SPAN
                                && span >= PINCH_MIN_SPAN) {
                            float triggerDelta = Math.max(
                                    PINCH_START_THRESHOLD_FLOOR,
                                    PINCH_START_THRESHOLD_RATIO * startSpan);
                            if (Math.abs(span - startSpan) >= triggerDelta) {
                                pendingScaleTriggered = true;
                                pendingScaleFactor = 1f;
                            }
                        } else if (pendingScaleTriggered
                                && lastSpan >= PINCH_MIN_SPAN && span >= PINCH_MIN_SPAN) {
                            // Once triggered, scale follows frame-to-frame span ratios: going from
                            // 300 to 330 gives 1.1, damped to 1.055.
                            float frameRatio = span / lastSpan;
                            // Rejects infinite or NaN ratios, since NaN fails both comparisons.
                            if (Math.abs(frameRatio) <= Float.MAX_VALUE && frameRatio > 0f) {
                                float dampened = 1f + PINCH_SCALE_DAMPING * (frameRatio - 1f);
                                // Each frame is limited to ±10%, and the total since the last
                                // settle to 0.75 through 1.35.
                                dampened = MathUtil.clamp(dampened, 0.9f, 1.1f);
                                pendingScaleFactor = MathUtil.clamp(pendingScaleFactor * dampened,
                                        0.75f, 1.35f);
                            }
                        }

                        // The current centroid and span become the baseline for the next move.
                        gestureAnchorX = cx;
                        gestureAnchorY = cy;
                        scalePivotX = cx;
                        scalePivotY = cy;
                        lastSpan = span;

                        if (!animationQueued) {
                            animationQueued = true;
                            postOnAnimation(new ZoomRunnable(this, 2));
                        }
                    }
                    return true;
                }
                // An added finger shifts the centroid and span, so the baseline is re-taken to
                // avoid a jump.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    beginGesture(ev, -1);
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // The lifted pointer is still included in this event, so it is excluded by its
                    // index.
                    int liftedIndex = ev.getActionIndex();
                    int remaining = ev.getPointerCount() - 1;
                    if (remaining >= 2) {
                        beginGesture(ev, liftedIndex);
                    } else {
                        // The latch stays set, so the remaining finger does not pan until every
                        // finger lifts. A later second finger re-takes the baseline on its first
                        // move.
                        processedTwoPointerThisGesture = false;
                    }
                    return true;
                }
                // Applies any pending pan and scale, then returns touch handling to the parent.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (animationQueued) settleScale();
                    dragging = false;
                    multiTouchLatched = false;
                    processedTwoPointerThisGesture = false;
                    pendingScaleTriggered = false;
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    return true;
                }
                default:
                    return true;
            }
        }

        if (ev.getPointerCount() == 1) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    if (!dragging) {
                        float moveDist = (float) Math.hypot(
                                ev.getX() - touchDownX, ev.getY() - touchDownY);
                        // Below the slop the touch is still a possible tap and does not pan.
                        if (moveDist > touchSlop) dragging = true;
                    }
                    if (dragging) {
                        pendingPanDx += PAN_TOUCH_DAMPING * (ev.getX() - lastTouchX);
                        pendingPanDy += PAN_TOUCH_DAMPING * (ev.getY() - lastTouchY);
                        // Deltas are taken from the previous event, not from the down point, so
                        // each movement is counted once.
                        lastTouchX = ev.getX();
                        lastTouchY = ev.getY();
                        scalePivotX = ev.getX();
                        scalePivotY = ev.getY();
                        if (!animationQueued) {
                            animationQueued = true;
                            postOnAnimation(new ZoomRunnable(this, 2));
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Only an UP that never passed the slop counts as a tap. One held past the
                    // long-press timeout goes to the long-click listener instead.
                    if (!dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && !(ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout() && performLongClick())) {
                        // Compares this tap with the previous single tap in both time and
                        // distance.
                        long tapDelta = ev.getEventTime() - lastTapUpTimeMs;
                        float tapDist = (float) Math.hypot(
                                ev.getX() - lastTapUpX, ev.getY() - lastTapUpY);
                        if (tapDelta <= DOUBLE_TAP_TIMEOUT_MS
                                && tapDist <= DOUBLE_TAP_SLOP_FACTOR * touchSlop) {
                            // Toggles the zoom: above 1.05 it returns to fitted, otherwise it
                            // zooms to 2x around the tap point.
                            float nextScale = (scale > 1.05f) ? 1.0f : 2.0f;
                            zoomAt(nextScale, ev.getX(), ev.getY());
                            lastTapUpTimeMs = 0L;
                        } else {
                            lastTapUpTimeMs = ev.getEventTime();
                            lastTapUpX = ev.getX();
                            lastTapUpY = ev.getY();
                            // The first tap of a double tap also reaches performClick, because it
                            // is handled before the second tap arrives.
                            super.performClick();
                        }
                    }
                    if (animationQueued) settleScale();
                    dragging = false;
                    multiTouchLatched = false;
                    processedTwoPointerThisGesture = false;
                    pendingScaleTriggered = false;
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    public void fitToView() {
        // Does nothing until both the view and the drawable have positive sizes.
        Drawable d = getDrawable();
        if (d == null || getWidth() <= 0 || getHeight() <= 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;

        // Fits the whole drawable; a 1000x500 image in a 400x400 view gets min(0.4, 0.8) = 0.4,
        // which gives 400x200.
        baseScale = Math.min(
                (float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight());
        scale = 1f;
        pendingPanDx = 0f;
        pendingPanDy = 0f;
        pendingScaleFactor = 1f;
        dragging = false;
        multiTouchLatched = false;
        processedTwoPointerThisGesture = false;
        pendingScaleTriggered = false;
        Drawable dd = getDrawable();
        if (dd != null) {
            float scaledW = dd.getIntrinsicWidth() * baseScale * scale;
            float scaledH = dd.getIntrinsicHeight() * baseScale * scale;
            // Centers the fitted image, so the 400x200 example gets translateY = 100.
            translateX = (getWidth() - scaledW) / 2f;
            translateY = (getHeight() - scaledH) / 2f;
        }
        float effectiveScale = baseScale * scale;
        imageMatrix.setScale(effectiveScale, effectiveScale);
        imageMatrix.postTranslate(translateX, translateY);
        setImageMatrix(imageMatrix);
    }

    public void zoomByStep(int percentDelta) {
        // The scale is truncated to whole percent before the step; 1.5 with +25, for example,
        // becomes 1.75. The result stays within 60 through 6400 percent.
        int currentPct = (int) (scale * 100);
        float factor = MathUtil.clampInt(
                currentPct + percentDelta, (int) (MIN_SCALE * 100),
                (int) (MAX_SCALE * 100)) / 100f;
        zoomAt(factor, getWidth() / 2f, getHeight() / 2f);
    }

    /** Applies the accumulated pan and pinch deltas, zooming around the last pivot. */
    public void settleScale() {
        animationQueued = false;
        float targetScale = scale;
        // Ignores accumulated scale changes under 1.2%, which leaves them pending for a later
        // settle.
        if (Math.abs(pendingScaleFactor - 1f) >= 0.012f) {
            // Applies at most ±6% per settle. The rest is discarded because the factor resets to
            // 1, so an accumulated 1.35 yields only 1.06.
            float step = MathUtil.clamp(pendingScaleFactor, 0.94f, 1.06f);
            targetScale = MathUtil.clamp(scale * step, MIN_SCALE, MAX_SCALE);
            pendingScaleFactor = 1f;
        }
        float newTx = translateX + pendingPanDx;
        float newTy = translateY + pendingPanDy;
        pendingPanDx = 0f;
        pendingPanDy = 0f;
        if (targetScale != scale) {
            float ratio = targetScale / scale;
            // Keeps the content under the pivot fixed on screen. With pivot 200, translation 100
            // and ratio 2, for example, the new translation is 0.
            newTx = scalePivotX - (scalePivotX - newTx) * ratio;
            newTy = scalePivotY - (scalePivotY - newTy) * ratio;
        }
        scale = targetScale;
        applyTranslation(newTx, newTy);
    }

    public void zoomAt(float newScale, float px, float py) {
        newScale = MathUtil.clamp(newScale, MIN_SCALE, MAX_SCALE);
        // The ratio uses the clamped scale, so requests beyond the limits move the image only as
        // far as the limit.
        float factor = newScale / scale;
        scale = newScale;
        // Same pivot-preserving formula as settleScale, applied to the current translation.
        float newTx = px - (px - translateX) * factor;
        float newTy = py - (py - translateY) * factor;
        applyTranslation(newTx, newTy);
    }

    public void applyTranslation(float newTx, float newTy) {
        Drawable d = getDrawable();
        if (d == null) return;
        float scaledW = d.getIntrinsicWidth() * baseScale * scale;
        float scaledH = d.getIntrinsicHeight() * baseScale * scale;
        float halfW = getWidth() * 0.5f;
        float halfH = getHeight() * 0.5f;
        // The lower bound lets the image's right or bottom edge come in no further than half the
        // view; the upper bound does the same for the left or top edge. With a width of 400 and a
        // scaled width of 800, for example, translateX stays within -600 through 200.
        float maxTx = Math.min(halfW, getWidth() - scaledW - halfW);
        float maxTy = Math.min(halfH, getHeight() - scaledH - halfH);
        // This is the only place translateX and translateY are bounded, and both settleScale and
        // zoomAt rely on it.
        translateX = MathUtil.clamp(newTx, maxTx, halfW);
        translateY = MathUtil.clamp(newTy, maxTy, halfH);
        float total = baseScale * scale;
        imageMatrix.setScale(total, total);
        imageMatrix.postTranslate(translateX, translateY);
        setImageMatrix(imageMatrix);
    }

    /**
     * Takes a fresh pinch baseline. An excludedIdx of -1 means every pointer is counted.
     */
    public void beginGesture(@NonNull MotionEvent ev, int excludedIdx) {
        Pair<Float, Float> centroid = getCentroidExcluding(ev, excludedIdx);
        float cx = centroid.first;
        float cy = centroid.second;
        gestureAnchorX = cx;
        gestureAnchorY = cy;
        scalePivotX = cx;
        scalePivotY = cy;
        lastSpan = spanExcluding(ev, excludedIdx, cx, cy);
        startSpan = lastSpan;
        pendingScaleTriggered = false;
        // The lifted pointer is not counted, so processedTwoPointerThisGesture reflects the
        // fingers that remain.
        int effectiveCount = ev.getPointerCount() - (excludedIdx >= 0 ? 1 : 0);
        processedTwoPointerThisGesture = effectiveCount >= 2;
    }

    public static Pair<Float, Float> getCentroidExcluding(
            @NonNull MotionEvent ev, int excludedIdx) {
        int pointerCount = ev.getPointerCount();
        float sumX = 0f, sumY = 0f;
        int count = 0;
        for (int i = 0; i < pointerCount; i++) {
            if (i == excludedIdx) continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
            count++;
        }
        // max(1, count) avoids dividing by zero, so the result is (0, 0) when no pointer is
        // counted.
        return new Pair<>(sumX / Math.max(1, count), sumY / Math.max(1, count));
    }

    public static float spanExcluding(
            @NonNull MotionEvent ev, int excludedIdx, float cx, float cy) {
        int pointerCount = ev.getPointerCount();
        float sumOfSquares = 0f;
        int count = 0;
        for (int i = 0; i < pointerCount; i++) {
            if (i == excludedIdx) continue;
            float dx = ev.getX(i) - cx;
            float dy = ev.getY(i) - cy;
            sumOfSquares += dx * dx + dy * dy;
            count++;
        }
        // Fewer than two pointers give a span of 0, which is below PINCH_MIN_SPAN and so blocks
        // any scaling.
        if (count < 2) return 0f;
        // Twice the RMS distance from the centroid. For two fingers 300px apart this is 300, which
        // matches their separation.
        return 2f * (float) Math.sqrt(sumOfSquares / count);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
