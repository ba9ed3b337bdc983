/*
 * Immutable holder of the three strings that identify a sibling app's sign-in entry point and the
 * name shown to the user.
 */
package com.cyvevel.sync.core;

/**
 * A sibling app that can sign this one in: its package, its account-link screen and the name the
 * user knows it by.
 */
public final class CrossAppSource {
    public final String packageName;
    public final String activityName;
    public final String displayName;

    public CrossAppSource(String packageName, String activityName, String displayName) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.displayName = displayName;
    }
}
