package com.cyvevel.sync.core;

import com.cyvevel.sync.cloud.CloudDriveActivity;

import java.util.regex.Pattern;

/**
 * Callback whose mode picks the behaviour. Mode 0 checks a new name for the node and starts the
 * access-checked task. Any other mode downloads and opens the node.
 */
public final class CloudNameCheck implements Callback2 {
    public final int mode;
    public final CloudDriveActivity activity;
    public final CloudProvider callback;
    public final CloudNode request;

    public CloudNameCheck(CloudDriveActivity cloudDriveActivity, CloudProvider cloudProvider, CloudNode cloudNode, int i) {
        this.mode = i;
        this.activity = cloudDriveActivity;
        this.callback = cloudProvider;
        this.request = cloudNode;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        CloudNode cloudNode = this.request;
        switch (mode) {
            case 0:
                String str = (String) obj;
                int i10 = CloudDriveActivity.DEFAULT_PAGE;
                // Throws NullPointerException if the name is null.
                str.getClass();
                if (!StringHelpers.isBlank(str)) {
                    // Replaces backslash, slash, colon, asterisk, question mark, quote, angle
                    // brackets, pipe and control characters with underscores.
                    Pattern compile = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
                    compile.getClass();
                    String replaceAll = compile.matcher(str).replaceAll("_");
                    replaceAll.getClass();
                    // Example: "a/b" becomes "a_b" and " x." becomes "x", so both fail the check
                    // below. Names over 160 characters are cut, so they fail too.
                    String sanitized = StringHelpers.take(160, StringHelpers.trimEnd(StringHelpers.trim(replaceAll).toString(), '.'));
                    // The name is only accepted when sanitising leaves it unchanged.
                    if (str.equals(StringHelpers.isBlank(sanitized) ? "未命名文件" : sanitized) && str.length() <= 160) {
                        AuthFlowCallback authFlowCallback = new AuthFlowCallback(4, cloudNode, str);
                        CloudProvider cloudProvider = this.callback;
                        // With no provider, a valid name is dropped and Unit is returned, not
                        // null.
                        if (cloudProvider == null) {
                            return unit;
                        }
                        CloudDriveActivity cloudDriveActivity = this.activity;
                        ResultHandler resultHandler = new ResultHandler(authFlowCallback, cloudDriveActivity, cloudProvider, 1);
                        AuthFlowCallback authFlowCallback2 = new AuthFlowCallback(5, cloudDriveActivity, cloudProvider);
                        // Pending tasks are cancelled first and the generation is read after that,
                        // so the new task carries the generation as it stands at this point.
                        cloudDriveActivity.cancelTasks();
                        int i11 = cloudDriveActivity.generation;
                        cloudDriveActivity.checkAccess(new RetryTask(i11, cloudDriveActivity, resultHandler, authFlowCallback2));
                        return unit;
                    }
                }
                // Blank or altered names end here and return null instead of Unit.
                Assertions.showError("名称不能包含斜杠、特殊符号或首尾空格");
                return null;
            default:
                String str2 = (String) obj;
                int i12 = CloudDriveActivity.DEFAULT_PAGE;
                str2.getClass();
                String path = cloudNode.name;
                long j10 = cloudNode.size;
                // The argument is passed on together with the node's name and size.
                this.activity.startDownloadAndOpen(str2, this.callback, path, j10);
                return unit;
        }
    }
}
