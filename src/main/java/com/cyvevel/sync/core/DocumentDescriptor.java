/*
 * An immutable holder whose three values are set once in the constructor; nothing checks them, so
 * nulls pass through.
 */
package com.cyvevel.sync.core;

import android.net.Uri;

/** The document the reader shows: its content URI, display title and MIME type. */
public final class DocumentDescriptor {
    public final Uri uri;
    public final String title;
    public final String mimeType;

    public DocumentDescriptor(Uri uri, String title, String mimeType) {
        this.uri = uri;
        this.title = title;
        this.mimeType = mimeType;
    }
}
