/*
 * Wraps Icon.createWithAdaptiveBitmapContentUri, a platform call that exists only from API 30, so
 * calling it on older levels fails.
 */
package com.cyvevel.sync.core;

import android.graphics.drawable.Icon;
import android.net.Uri;

/** Icons read from a content URI (API 30 on). */
public final class UriIconHelper {
    private UriIconHelper() {}

    public static Icon createFromUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
