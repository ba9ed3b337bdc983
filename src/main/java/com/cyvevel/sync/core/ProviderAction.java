/*
 * Runs the tap on a drive card in CloudDriveActivity. The kind set at construction picks the
 * branch, and any kind without its own branch, such as 1, opens the drive's page. Credentials are
 * looked up through a new AccountRepo on each tap, so nothing about them is kept here.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.cloud.CloudDriveActivity;

/** The cards of CloudDriveActivity that act on one drive, selected by kind. */
public final class ProviderAction implements ActionCallback {
    public final CloudDriveActivity activity;
    public final CloudProvider provider;
    public final int kind;

    public ProviderAction(CloudDriveActivity activity, CloudProvider provider, int kind) {
        this.activity = activity;
        this.provider = provider;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        CloudDriveActivity activity = this.activity;
        CloudProvider provider = this.provider;
        switch (kind) {
            case 0:
                // A drive with stored credentials opens its page; the others start a QR login.
                if (new AccountRepo(activity, 0).credentials(provider) != null) {
                    activity.showDrive(provider);
                } else {
                    activity.startLogin(provider);
                }
                break;
            case 4:
                // "查看文件" starts from the root's first page.
                activity.currentProvider = provider;
                // The stack is cleared before the root is pushed, so the folder path starts again
                // at the root even after browsing another drive.
                activity.folderStack.clear();
                activity.folderStack.addLast(new Pair(provider.rootId, "全部文件"));
                // An empty cursor asks for the first page; QuarkDrive.listFolder, for one, reads
                // it as page 1.
                activity.nextCursor = "";
                activity.loadFiles();
                break;
            case 5:
                // "退出账号" forgets the drive's credentials for this account; downloads stay.
                new AccountRepo(activity, 0).remove(provider);
                activity.showProviders();
                break;
            case 6:
                // Kind 6 always starts a new login, even when credentials are stored.
                activity.startLogin(provider);
                break;
            default:
                activity.showDrive(provider);
                break;
        }
        return Unit.INSTANCE;
    }
}
