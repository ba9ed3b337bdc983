package com.cyvevel.sync.core;

import com.cyvevel.sync.ReaderActivity;

/**
 * Actions 0 and 2 fit the image to the view, 1 zooms by -10 and any other value by +10. invoke
 * always returns Unit.INSTANCE.
 */
public final class ZoomAction implements ActionCallback {
    public final int action;
    public final ZoomImageView activity;

    public ZoomAction(ZoomImageView activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (action) {
            case 0: {
                int color = ReaderActivity.COLOR_BACKGROUND;
                activity.fitToView();
                break;
            }
            case 1: {
                int color = ReaderActivity.COLOR_BACKGROUND;
                activity.zoomByStep(-10);
                break;
            }
            case 2: {
                int color = ReaderActivity.COLOR_BACKGROUND;
                activity.fitToView();
                break;
            }
            default: {
                int color = ReaderActivity.COLOR_BACKGROUND;
                activity.zoomByStep(10);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
