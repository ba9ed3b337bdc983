package com.cyvevel.sync.core;

import com.cyvevel.sync.MainActivity;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ScanTask's producer for search (kind 0: names containing the lower-cased query, folders too)
 * and for categories (kind 1: CategoryFilter's files; an APK whose name does not end in ".apk",
 * such as "x.apk.1", only when the package manager can read it). Walks every storage root.
 */
public final class ResultFilter implements ValueFunction {
    public final List roots;
    public final String text;
    public final MainActivity activity;
    public final int kind;

    public ResultFilter(List roots, String query, MainActivity activity) {
        this.roots = roots;
        this.text = query;
        this.activity = activity;
        this.kind = 0;
    }

    public ResultFilter(List roots, MainActivity activity, String category) {
        this.roots = roots;
        this.text = category;
        this.activity = activity;
        this.kind = 1;
    }

    @Override
    public final Object invoke(Object task) {
        ScanTask scan = (ScanTask) task;
        CategoryFilter category = new CategoryFilter(5, this.text);
        ArrayList found = new ArrayList<>();
        ArrayDeque<File> pending = new ArrayDeque<>((List<File>) this.roots);
        int count = 0;
        while (!pending.isEmpty() && scan.isActive()) {
            File[] children = pending.pop().listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                count++;
                scan.progress(count);
                if (child.isDirectory()) {
                    pending.push(child);
                }
                boolean matches;
                if (this.kind == 0) {
                    matches = child.getName().toLowerCase(Locale.ROOT).contains(this.text);
                } else {
                    matches = Boolean.TRUE.equals(category.invoke(child));
                    if (matches && this.text.equals("apk") && !child.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                        matches = this.activity.isValidApk(child);
                    }
                }
                if (matches) {
                    found.add(child);
                }
            }
        }
        return found;
    }
}
