/*
 * Tells a drag of the floating button apart from a long press and a click, keeping its state in
 * mutable holders it receives rather than in its own fields. ACTION_DOWN records the touch and
 * window start points, clears both flags and schedules pressTask after the long-press timeout. A
 * move past touchSlop marks a drag and unschedules that task. ACTION_UP unschedules it too and
 * clicks only when neither flag is set. Dragging moves the window by editing params and calling
 * updateViewLayout; longPressed is only reset here, never set.
 */
package com.cyvevel.sync.core;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.cyvevel.sync.ScreenshotService;

/**
 * Touches on the floating button: a move past the touch slop drags the button, a press held for
 * the long-press time runs pressTask (TaskDispatcher 17), anything else is a click.
 */
public final class DragTouchListener implements View.OnTouchListener {
    /**
     * These are holder objects, not plain values, so their contents last from one touch event to
     * the next and are shared with whoever else holds them.
     */
    public final PointerState downX;
    public final PointerState downY;
    public final PointerPosition startX;
    public final WindowManager.LayoutParams params;
    public final PointerPosition startY;
    public final FlagState dragging;
    public final FlagState longPressed;
    public final ScreenshotService service;
    public final TaskDispatcher pressTask;
    public final int touchSlop;
    public final ImageButton button;

    public DragTouchListener(PointerState downX, PointerState downY, PointerPosition startX, WindowManager.LayoutParams params, PointerPosition startY, FlagState dragging, FlagState longPressed, ScreenshotService service, TaskDispatcher pressTask, int touchSlop, ImageButton button) {
        this.downX = downX;
        this.downY = downY;
        this.startX = startX;
        this.params = params;
        this.startY = startY;
        this.dragging = dragging;
        this.longPressed = longPressed;
        this.service = service;
        this.pressTask = pressTask;
        this.touchSlop = touchSlop;
        this.button = button;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX.value = event.getRawX();
                this.downY.value = event.getRawY();
                this.startX.value = this.params.x;
                this.startY.value = this.params.y;
                this.dragging.value = false;
                this.longPressed.value = false;
                // With a 500 ms timeout, for example, pressTask runs if the finger stays down,
                // without dragging, for 500 ms.
                this.service.handler.postDelayed(this.pressTask, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - this.downX.value;
                float dy = event.getRawY() - this.downY.value;
                // With a slop of 24 px, a move of dx 10, dy 30 starts a drag. Once set, the drag
                // flag stays set until the next ACTION_DOWN.
                if (!this.dragging.value && (Math.abs(dx) > this.touchSlop || Math.abs(dy) > this.touchSlop)) {
                    this.dragging.value = true;
                    this.service.handler.removeCallbacks(this.pressTask);
                }
                // After a long press the button no longer follows the finger.
                if (this.dragging.value && !this.longPressed.value) {
                    // The offset is taken from the start point, not the previous event, so
                    // truncation to int does not build up over many moves.
                    this.params.x = this.startX.value + (int) dx;
                    this.params.y = this.startY.value + (int) dy;
                    try {
                        // Any failure here is ignored, for example when the button is no longer
                        // attached to the window.
                        this.service.windowManager.updateViewLayout(this.button, this.params);
                    } catch (Throwable _detached) {
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                this.service.handler.removeCallbacks(this.pressTask);
                // A drag or a long press is no click.
                if (!this.dragging.value && !this.longPressed.value) {
                    this.button.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never clicks.
                this.service.handler.removeCallbacks(this.pressTask);
                return true;
            default:
                // Every event is consumed, so the listener keeps receiving the rest of the
                // gesture.
                return true;
        }
    }
}
