package com.cyvevel.sync.core;

/**
 * Sizes UiStyles.getScreenLayout picks for the screen, in dp: compact screens (under 235 dp wide)
 * get the smaller paddings and spacing.
 */
public final class ScreenLayout {
    public final boolean round;
    public final int width;
    public final int height;
    public final boolean compact;
    public final boolean tablet;
    public final int horizontalPadding;
    public final int topPadding;
    public final int bottomPadding;
    public final int spacing;

    public ScreenLayout(boolean round, int width, int height, boolean compact, boolean tablet, int horizontalPadding,
            int topPadding, int bottomPadding, int spacing) {
        this.round = round;
        this.width = width;
        this.height = height;
        this.compact = compact;
        this.tablet = tablet;
        this.horizontalPadding = horizontalPadding;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        this.spacing = spacing;
    }
}
