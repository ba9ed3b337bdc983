/*
 * Static helpers that read and set the media URI on Android MediaDescription objects and their
 * builders.
 */
package com.cyvevel.sync.core;

import android.media.MediaDescription;
import android.net.Uri;

public abstract class MediaDescriptions {

    public static Uri getUri(MediaDescription mediaDescription) {
        return mediaDescription.getMediaUri();
    }

    public static void setUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }
}
