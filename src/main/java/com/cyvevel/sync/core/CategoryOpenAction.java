/*
 * Opens a MainActivity category with its title when a click callback runs; invoke behaves the same
 * for every kind.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

/**
 * Opens a category of MainActivity (recent, images, audio, APK). Kind 0 is home's row, kind 1
 * the retry after the first-use guide; both open the category.
 */
public final class CategoryOpenAction implements ActionCallback {
    public final MainActivity activity;
    public final String category;
    public final String title;
    public final int kind;

    public CategoryOpenAction(MainActivity activity, String category, String title, int kind) {
        this.activity = activity;
        this.category = category;
        this.title = title;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // category and title are passed to openCategory unchanged.
        this.activity.openCategory(this.category, this.title);
        return Unit.INSTANCE;
    }
}
