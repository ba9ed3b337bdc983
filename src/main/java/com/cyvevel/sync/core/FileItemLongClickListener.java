/*
 * Builds a details page for a cloud file or folder when its row is long-pressed. It classifies the
 * entry by name to pick an icon and MIME type. It then fills info rows for type, size, drive name
 * and, when present, path and SHA-1. Last, it adds labeled buttons backed by CloudNodeAction and
 * DriveAction, each with a numeric code.
 */
package com.cyvevel.sync.core;

import android.view.View;

import com.cyvevel.sync.R;
import com.cyvevel.sync.cloud.CloudDriveActivity;

public final class FileItemLongClickListener implements View.OnLongClickListener {
    public final CloudDriveActivity activity;
    public final CloudProvider provider;
    public final CloudNode item;

    public FileItemLongClickListener(CloudDriveActivity cloudDriveActivity, CloudNode cloudNode, CloudProvider cloudProvider) {
        this.activity = cloudDriveActivity;
        this.provider = cloudProvider;
        this.item = cloudNode;
    }

    @Override
    public final boolean onLongClick(View view) {
        FileTypeDetector detector = FileTypeDetector.INSTANCE;
        CloudNode item = this.item;
        String name = item.name;
        String sha1 = item.sha1;
        String href = item.path;
        boolean isFolder = item.isFolder;
        // Detection uses only the name and the folder flag; no MIME hint is passed.
        FileType descriptor = detector.detectByName(name, null, isFolder);
        DocumentType iconType = descriptor.category;
        // Folders, images, APKs and audio have their own icon; anything else gets the document icon.
        Integer icon = iconType != DocumentType.FOLDER ? iconType != DocumentType.IMAGE ? iconType != DocumentType.APK ? iconType != DocumentType.AUDIO ? R.drawable.ic_document : R.drawable.ic_audio : R.drawable.ic_apk : R.drawable.ic_image : R.drawable.ic_folder;
        CloudDriveActivity activity = this.activity;
        activity.showPage(name, "文件详情", icon);
        // For folders the type row shows the folder label and the size row shows "-" instead of a
        // formatted byte count.
        activity.addInfoRow("类型", isFolder ? "文件夹" : descriptor.mimeType);
        activity.addInfoRow("大小", isFolder ? "-" : CloudDriveActivity.formatSize(item.size));
        CloudProvider provider = this.provider;
        activity.addInfoRow("网盘", provider.displayName);
        // Path and SHA-1 rows are skipped when blank, so the page holds three to five info rows.
        if (!StringHelpers.isBlank(href)) {
            activity.addInfoRow("路径", href);
        }
        if (!StringHelpers.isBlank(sha1)) {
            activity.addInfoRow("SHA-1", sha1);
        }
        if (isFolder) {
            activity.addButton("进入文件夹", true, new CloudNodeAction(activity, provider, item, 2));
        } else {
            activity.addButton("下载并打开", true, new CloudNodeAction(activity, provider, item, 3));
        }
        // The Ali drive root entry offers no rename or trash actions.
        String id = item.id;
        // Rename and trash are hidden only when all three hold: the provider is ALI, and the id
        // both starts with "ali-drive:" and ends with ":root".
        if (provider != CloudProvider.ALI || !StringHelpers.startsWith(id, "ali-drive:", false) || !StringHelpers.endsWith(id, ":root", false)) {
            activity.addButton("重命名", false, new CloudNodeAction(activity, item, provider, 4));
            activity.addButton("移至回收站", false, new CloudNodeAction(activity, item, provider, 5));
        }
        activity.addButton("返回", false, new DriveAction(activity, 13));
        // Returning true consumes the long press, so no ordinary click fires afterward.
        return true;
    }
}
