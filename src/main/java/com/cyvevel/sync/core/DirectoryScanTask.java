/*
 * Lists one folder for ScanTask and returns its entries as a new mutable ArrayList; the argument
 * passed in is not used.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ScanTask's producer for a folder page: the folder's entries. A folder that cannot be listed
 * throws SecurityException, which ActivityTask 6 shows as a page of its own.
 */
public final class DirectoryScanTask implements ValueFunction {
    public final File directory;
    public final MainActivity activity;

    public DirectoryScanTask(File directory, MainActivity activity) {
        this.directory = directory;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object task) {
        File[] children = this.directory.listFiles();
        // File.listFiles gives null when the path is not a directory or cannot be read, and an
        // empty array for an empty folder, so only an unreadable folder throws.
        if (children == null) {
            throw new SecurityException("\u6b64\u76ee\u5f55\u6ca1\u6709\u8bfb\u53d6\u6743\u9650");
        }
        return new ArrayList<>(Arrays.asList(children));
    }
}
