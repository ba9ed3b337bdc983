/*
 * Makes Robolectric's shared storage look like a device's for code that checks all-files access
 * and serves files through FileProvider. primary registers a primary volume, points the public
 * folders at the storage root and empties FileProvider's cache of roots. primary(root) first moves
 * the storage root and then does the same.
 */
package com.cyvevel.sync;

import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The shared storage that Robolectric makes new for every test, set up as on a watch. */
public final class TestStorage {
    private TestStorage() {}

    /**
     * The device's primary shared storage volume, which Environment.isExternalStorageManager reads,
     * with Download and the other public folders in it. FileProvider keeps the roots it read once in
     * a static cache: it reads this test's again. Returns the storage root.
     */
    public static File primary() {
        ShadowEnvironment.addExternalDir("primary");
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Environment.getExternalStorageDirectory();
    }

    /** As {@link #primary()}, with root as the storage root. */
    public static File primary(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return primary();
    }
}
