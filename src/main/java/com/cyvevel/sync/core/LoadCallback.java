/*
 * Replaces, rather than appends to, the activity's nodes and next-page token with the loaded page,
 * then redraws through showFiles.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.cloud.CloudDriveActivity;

/** Shows a loaded page of the current folder on CloudDriveActivity. */
public final class LoadCallback implements ValueFunction {
    public final int kind;
    public final CloudDriveActivity activity;

    public LoadCallback(int kind, CloudDriveActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        FilePage page = (FilePage) value;
        activity.nodes = page.nodes;
        activity.nextPageToken = page.nextToken;
        activity.showFiles();
        return Unit.INSTANCE;
    }
}
