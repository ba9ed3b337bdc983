/*
 * On each content change, reads a fresh ContentSnapshot from the owner's context and passes it to
 * ContentOwner.onStateChanged, ignoring selfChange; callbacks are delivered through the handler
 * given to the constructor.
 */
package com.cyvevel.sync.core;

import android.content.Context;

public final class ContentChangeObserver extends
        android.database.ContentObserver {
    public final ContentOwner owner;
    public final android.content.ContentResolver resolver;
    public final android.net.Uri uri;

    @Override public final void onChange(boolean selfChange) {
        ContentOwner.onStateChanged(this.owner, ContentSnapshot.read((Context) this.owner.context));
    }

    public ContentChangeObserver(
            ContentOwner owner, android.os.Handler handler,
            android.content.ContentResolver resolver, android.net.Uri uri) {
        super(handler);
        this.owner = owner;
        this.resolver = resolver;
        this.uri = uri;
    }
}
