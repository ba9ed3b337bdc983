package com.cyvevel.sync.core;

import android.view.View;

import com.cyvevel.sync.ReaderActivity;

/**
 * A tap on the reader's page (kind 0, PDF) or image (kind 1) hides the bars when they show and
 * shows them again otherwise.
 */
public final class ReaderClickListener implements View.OnClickListener {
    public final ReaderActivity reader;
    public final int kind;

    public ReaderClickListener(ReaderActivity reader, int kind) {
        this.reader = reader;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        if (reader.overlaysVisible) {
            reader.setControlsVisible(false);
        } else {
            reader.showOverlays();
        }
    }
}
