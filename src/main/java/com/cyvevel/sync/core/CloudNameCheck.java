/*
 * Two-mode callback that takes a string. In mode 0 it validates a proposed new name for the node.
 * If the name passes, it cancels the activity's tasks and runs a rename followed by a reload
 * through the activity's access check. In any other mode the string goes to the activity to
 * download and open, together with the node's name and size.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.cloud.CloudDriveActivity;

import java.util.regex.Pattern;

public final class CloudNameCheck implements ValueFunction {
    public final int mode;
    public final CloudDriveActivity activity;
    public final CloudProvider provider;
    public final CloudNode node;

    public CloudNameCheck(CloudDriveActivity cloudDriveActivity, CloudProvider cloudProvider, CloudNode cloudNode, int mode) {
        this.mode = mode;
        this.activity = cloudDriveActivity;
        this.provider = cloudProvider;
        this.node = cloudNode;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        CloudNode cloudNode = this.node;
        switch (this.mode) {
            case 0:
                String name = (String) value;
                name.getClass();
                if (!StringHelpers.isBlank(name)) {
                    // The character class matches backslash, slash, colon, asterisk, question
                    // mark, double quote, angle brackets, pipe and any control character, and each
                    // match becomes an underscore.
                    Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
                    pattern.getClass();
                    String replaced = pattern.matcher(name).replaceAll("_");
                    replaced.getClass();
                    String sanitized = StringHelpers.take(160, StringHelpers.trimEnd(StringHelpers.trim(replaced).toString(), '.'));
                    // The name is only accepted when sanitising leaves it unchanged.
                    if (name.equals(StringHelpers.isBlank(sanitized) ? "未命名文件" : sanitized) && name.length() <= 160) {
                        AuthFlowCallback renameCall = new AuthFlowCallback(4, cloudNode, name);
                        CloudProvider cloudProvider = this.provider;
                        // Without a provider a valid name is accepted, but no rename or reload
                        // runs.
                        if (cloudProvider == null) {
                            return unit;
                        }
                        CloudDriveActivity cloudDriveActivity = this.activity;
                        ResultHandler resultHandler = new ResultHandler(renameCall, cloudDriveActivity, cloudProvider, 1);
                        AuthFlowCallback reloadCall = new AuthFlowCallback(5, cloudDriveActivity, cloudProvider);
                        cloudDriveActivity.cancelTasks();
                        // The generation is read after cancelTasks and captured in the retry task
                        // with the rename and reload callbacks.
                        int generation = cloudDriveActivity.generation;
                        cloudDriveActivity.checkAccess(new RetryTask(generation, cloudDriveActivity, resultHandler, reloadCall));
                        return unit;
                    }
                }
                // Reached for a blank name and for any name that sanitising would change or that
                // is longer than 160 characters.
                Assertions.failArgument("名称不能包含斜杠、特殊符号或首尾空格");
                return null;
            default:
                String id = (String) value;
                id.getClass();
                String nodeName = cloudNode.name;
                long size = cloudNode.size;
                // The argument is passed on together with the node's name and size.
                this.activity.startDownloadAndOpen(id, this.provider, nodeName, size);
                return unit;
        }
    }
}
