/*
 * Binds one zoom control to a ZoomImageView: each instance keeps its action number, and invoke
 * maps it to fitToView or to zoomByStep with a step of -10 or +10.
 */
package com.cyvevel.sync.core;

/**
 * Actions 0 and 2 fit the image to the view, 1 zooms by -10 and any other value by +10. invoke
 * always returns Unit.INSTANCE.
 */
public final class ZoomAction implements ActionCallback {
    public final int action;
    public final ZoomImageView imageView;

    public ZoomAction(ZoomImageView imageView, int action) {
        this.action = action;
        this.imageView = imageView;
    }

    @Override
    public final Object invoke() {
        switch (action) {
            case 0: {
                imageView.fitToView();
                break;
            }
            case 1: {
                imageView.zoomByStep(-10);
                break;
            }
            case 2: {
                imageView.fitToView();
                break;
            }
            // Every action number other than 0, 1 or 2, negative ones included, zooms by +10.
            default: {
                imageView.zoomByStep(10);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
