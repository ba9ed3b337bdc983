/*
 * Binds one file-browser action to an activity, a provider and a node so it can be run later as a
 * callback. invoke reads and changes the activity's shared state: folderStack, nextCursor,
 * currentProvider and its content layout. Folder navigation always pushes onto folderStack and
 * resets nextCursor before loadFiles. Rename builds its input page and hands it to ActionTask2.
 * The trash flow goes through a confirm dialog that creates another instance of this class with
 * kind 6, and then a generation-guarded access check.
 */
package com.cyvevel.sync.core;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudUiActivity;

/**
 * A single callback class serves several cloud-drive actions, picked by kind. Every branch returns
 * Unit.INSTANCE.
 */
public final class CloudNodeAction implements ActionCallback {
    public final CloudDriveActivity activity;
    public final CloudNode node;
    public final int kind;

    /**
     * May be null. Only the default branch guards against that; the other branches pass it on or
     * dereference it.
     */
    public final CloudProvider provider;

    @Override
    public final Object invoke() {
        // Any kind other than 0 to 5, including the 6 scheduled by case 5, falls to the default
        // branch.
        switch (kind) {
            // A folder opens in place. A file shows its action sheet instead.
            case 0: {
                if (node.isFolder) {
                    // Pushing the folder and clearing the cursor before loadFiles makes the
                    // listing start from the first page of that folder.
                    activity.folderStack.addLast(new Pair(node.id, node.name));
                    activity.nextCursor = "";
                    activity.loadFiles();
                } else {
                    activity.showNodeActions(provider, node);
                }

                return Unit.INSTANCE;
            }
            case 1: {
                // The current page is popped before the download starts.
                activity.popPage();
                // The download uses the provider this action was built with, not
                // activity.currentProvider.
                activity.startDownload(provider, node);
                return Unit.INSTANCE;
            }
            case 2: {
                // The screen and stack are read before currentProvider is changed, so the check
                // compares the state from before this action.
                Screen screen = activity.screen;
                NodeStack stack = activity.folderStack;
                // When not already on this provider's file screen, the stack is rebuilt from the
                // provider root. The node then sits directly under the root.
                if (screen != Screen.FILES || activity.currentProvider != provider) {
                    activity.currentProvider = provider;
                    stack.clear();
                    stack.addLast(new Pair(provider.rootId, "全部文件"));
                }
                String id = node.id;
                String name = node.name;
                stack.addLast(new Pair(id, name));
                activity.nextCursor = "";
                activity.loadFiles();
                return Unit.INSTANCE;
            }
            case 3: {
                activity.showNodeActions(provider, node);
                return Unit.INSTANCE;
            }
            // The rename page is built entirely here. nameCheck, created with kind 0, receives the
            // typed name through ActionTask2 when the user confirms.
            case 4: {
                String name = node.name;
                CloudNameCheck nameCheck = new CloudNameCheck(activity, provider, node, 0);
                String subtitle;
                // The subtitle depends only on whether the current name is blank.
                if (StringHelpers.isBlank(name)) {
                    subtitle = "按文件名搜索";
                } else {
                    subtitle = "修改云盘中的名称";
                }

                // showPage comes first so the EditText and buttons added below land on the new
                // page's content layout.
                activity.showPage("新名称", subtitle, null);
                EditText text = new EditText(activity);
                text.setText(name);
                text.setHint("新名称");
                text.setSingleLine(true);
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                text.setTextSize(activity.getScaledTextSize(13.0F));
                text.setTextColor(Color.WHITE);
                text.setHintTextColor(CloudUiActivity.hintTextColor);
                int backgroundColor = CloudUiActivity.inputBackgroundColor;
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(backgroundColor);
                drawable.setCornerRadius(activity.dpToPx(20));
                text.setBackground(drawable);
                text.setPadding(activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(14), activity.dpToPx(12));
                // Selecting the whole name means the first key typed replaces it instead of
                // appending.
                text.selectAll();
                ViewGroup group = activity.getContentLayout();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = activity.dpToPx(8);
                params.bottomMargin = activity.dpToPx(8);
                group.addView(text, params);
                activity.addButton("确定", true, new ActionTask2(text, activity, nameCheck, 2));
                // Cancel is handled by DriveAction with kind 14, not by this class.
                activity.addButton("取消", false, new DriveAction(activity, 14));
                return Unit.INSTANCE;
            }
            case 5: {
                // Confirming runs this class again with kind 6, which reaches the default branch.
                activity.showConfirm("移至回收站？", node.name, new CloudNodeAction(activity, provider, node, 6));
                return Unit.INSTANCE;
            }
            default: {
                // The dispatcher is created before the provider check, so it is also built when
                // nothing runs.
                CallbackDispatcher dispatcher = new CallbackDispatcher(3, node);
                // With no provider the default branch does nothing.
                if (provider != null) {
                    ResultHandler handler = new ResultHandler(dispatcher, activity, provider, 1);
                    AuthFlowCallback reloadCall = new AuthFlowCallback(5, activity, provider);
                    // Pending tasks are cancelled first. The generation read afterwards is handed
                    // to RetryTask with the result and reload callbacks.
                    activity.cancelTasks();
                    int generation = activity.generation;
                    // RetryTask carries the generation read after cancelTasks, so it matches only
                    // the tasks started from this point on.
                    activity.checkAccess(new RetryTask(generation, activity, handler, reloadCall));
                }

                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Kind defaults to 0, the open-or-show-actions branch.
     */
    public CloudNodeAction(CloudDriveActivity activity, CloudNode node, CloudProvider provider) {
        this.kind = 0;
        this.node = node;
        this.activity = activity;
        this.provider = provider;
    }

    public CloudNodeAction(CloudDriveActivity activity, CloudNode node, CloudProvider provider, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.node = node;
        this.provider = provider;
    }

    /**
     * Same fields as the other four-argument constructor, with provider and node given in swapped
     * order.
     */
    public CloudNodeAction(CloudDriveActivity activity, CloudProvider provider, CloudNode node, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.provider = provider;
        this.node = node;
    }
}
