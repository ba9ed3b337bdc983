/*
 * Checks a permission for the running app process by passing its own pid and uid to
 * Context.checkPermission.
 */
package com.cyvevel.sync.core;

import android.content.Context;
import android.os.Process;

/** Permission checks for this process. */
public final class PermissionUtils {
    private PermissionUtils() {}

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this process's pid and uid. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
