/*
 * Lets a zoom step run later on the queue it is posted to, rather than inside the event that posts
 * it; kind is the only switch, and any value but 2 fits.
 */
package com.cyvevel.sync.core;

/** Posted by ZoomImageView: kind 2 applies the queued pan and pinch, other kinds fit the image. */
public final class ZoomRunnable implements Runnable {
    public final ZoomImageView view;
    public final int kind;

    public ZoomRunnable(ZoomImageView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            view.settleScale();
        } else {
            view.fitToView();
        }
    }
}
