package com.cyvevel.sync.core;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudUiActivity;

/**
 * A single callback class serves several cloud-drive actions, picked by kind. Every branch returns
 * Unit.INSTANCE.
 */
public final class ActionTask3 implements ActionCallback {
    public final CloudDriveActivity activity;
    public final CloudNode item;
    public final int kind;

    public final CloudProvider folder;

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        CloudNode node = this.item;
        CloudProvider provider = this.folder;
        CloudDriveActivity activity = this.activity;
        // Any kind other than 0 to 5, including the 6 scheduled by case 5, falls to the default
        // branch.
        switch (kind) {
            case 0: {
                int stability = CloudDriveActivity.stability;
                if (node.isFolder) {
                    // Pushing the folder and clearing the cursor before loadFiles makes the
                    // listing start from the first page of that folder.
                    activity.folderStack.addLast(new Pair2(node.id, node.name));
                    activity.nextCursor = "";
                    activity.loadFiles();
                } else {
                    activity.showNodeActions(provider, node);
                }

                return unit;
            }
            case 1: {
                int stability = CloudDriveActivity.stability;
                // The current page is popped before the download starts.
                activity.popPage();
                activity.startDownload(provider, node);
                return unit;
            }
            case 2: {
                Screen screen = activity.screen;
                NodeStack stack = activity.folderStack;
                // When not already on this provider's file screen, the stack is rebuilt from the
                // provider root. The node then sits directly under the root.
                if (screen != Screen.FILES || activity.currentProvider != provider) {
                    activity.currentProvider = provider;
                    stack.clear();
                    stack.addLast(new Pair2(provider.rootId, "全部文件"));
                }
                String id = node.id;
                String name = node.name;
                stack.addLast(new Pair2(id, name));
                activity.nextCursor = "";
                activity.loadFiles();
                return unit;
            }
            case 3: {
                int stability = CloudDriveActivity.stability;
                activity.showNodeActions(provider, node);
                return unit;
            }
            case 4: {
                int stability = CloudDriveActivity.stability;
                String name = node.name;
                CloudNameCheck nameCheck = new CloudNameCheck(activity, provider, node, 0);
                String subtitle;
                // The subtitle depends only on whether the current name is blank.
                if (StringHelpers.isBlank(name)) {
                    subtitle = "按文件名搜索";
                } else {
                    subtitle = "修改云盘中的名称";
                }

                activity.showPage("新名称", subtitle, null);
                EditText text = new EditText(activity);
                text.setText(name);
                text.setHint("新名称");
                text.setSingleLine(true);
                text.setInputType(1);
                text.setTextSize(activity.getScaledTextSize(13.0F));
                // -1 is opaque white as an ARGB int.
                text.setTextColor(-1);
                text.setHintTextColor(CloudUiActivity.hintTextColor);
                int backgroundColor = CloudUiActivity.inputBackgroundColor;
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(backgroundColor);
                drawable.setCornerRadius((float) activity.dpToPx(20));
                text.setBackground(drawable);
                text.setPadding(activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(14), activity.dpToPx(12));
                text.selectAll();
                ViewGroup group = activity.getContentLayout();
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, wrapped height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = activity.dpToPx(8);
                params.bottomMargin = activity.dpToPx(8);
                group.addView(text, params);
                activity.addButton("确定", true, new ActionTask2(text, activity, nameCheck, 2));
                activity.addButton("取消", false, new DriveAction(activity, 14));
                return unit;
            }
            case 5: {
                int stability = CloudDriveActivity.stability;
                // Confirming runs this class again with kind 6, which reaches the default branch.
                activity.showConfirm("移至回收站？", node.name, new ActionTask3(activity, provider, node, 6));
                return unit;
            }
            default: {
                int stability = CloudDriveActivity.stability;
                CallbackDispatcher dispatcher = new CallbackDispatcher(3, node);
                // With no provider the default branch does nothing.
                if (provider != null) {
                    ResultHandler handler = new ResultHandler(dispatcher, activity, provider, 1);
                    AuthFlowCallback authCallback = new AuthFlowCallback(5, activity, provider);
                    // Pending tasks are cancelled first. The generation read afterwards is handed
                    // to RetryTask with the result and auth callbacks.
                    activity.cancelTasks();
                    int generation = activity.generation;
                    activity.checkAccess(new RetryTask(generation, activity, handler, authCallback));
                }

                return unit;
            }
        }
    }

    /**
     * Kind defaults to 0, the open-or-show-actions branch.
     */
    public ActionTask3(CloudDriveActivity activity, CloudNode item, CloudProvider folder) {
        this.kind = 0;
        this.item = item;
        this.activity = activity;
        this.folder = folder;
    }

    public ActionTask3(CloudDriveActivity activity, CloudNode item, CloudProvider folder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.folder = folder;
    }

    /**
     * Same fields as the other four-argument constructor, with provider and node given in swapped
     * order.
     */
    public ActionTask3(CloudDriveActivity activity, CloudProvider folder, CloudNode item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.folder = folder;
        this.item = item;
    }
}
