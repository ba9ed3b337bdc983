/*
 * A snapshot of one cloud page's views and its scroll offset, fixed once built.
 */
package com.cyvevel.sync.core;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/** The views of a cloud page and its scroll offset, kept while another page covers it. */
public final class PageState {
    public final FrameLayout root;
    public final LinearLayout content;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final ScrollView scrollView;
    /**
     * A copied int, so later scrolling of scrollView does not change it.
     */
    public final int scrollY;

    public PageState(FrameLayout root, LinearLayout content, TextView statusView, ProgressBar progressBar, ScrollView scrollView, int scrollY) {
        this.root = root;
        this.content = content;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.scrollView = scrollView;
        this.scrollY = scrollY;
    }
}
