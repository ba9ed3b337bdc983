/*
 * Runs one cloud transfer at a time as a foreground service. onStartCommand records the starting
 * account id and request id, publishes a preparing state, posts the foreground notification and
 * submits a JobRunnable built from the service and the job JSON to the SessionClient. runTransfer
 * either downloads a node into a shared download folder or copies a single file between two
 * different providers through a temporary file, calling verifyAccountUnchanged so a cancel or an
 * account switch aborts the work. Progress lives in the static volatile transferState, which
 * buildNotification reads; a cancel intent or onDestroy sets cancelRequested and disconnects the
 * active connection to interrupt work in flight.
 */
package com.cyvevel.sync.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import com.cyvevel.sync.R;
import com.cyvevel.sync.core.Api28Helper;
import com.cyvevel.sync.core.Api29Helper;
import com.cyvevel.sync.core.Api31Helper;
import com.cyvevel.sync.core.Api36Helper;
import com.cyvevel.sync.core.Assertions;
import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.CloudSessionFactory;
import com.cyvevel.sync.core.CloudNode;
import com.cyvevel.sync.core.CloudProvider;
import com.cyvevel.sync.core.CloudSession;
import com.cyvevel.sync.core.CloudTransferJobs;
import com.cyvevel.sync.core.CloudHttpClient;
import com.cyvevel.sync.core.EmptyArrays;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.FileCache;
import com.cyvevel.sync.core.JobRunnable;
import com.cyvevel.sync.core.NotificationAction;
import com.cyvevel.sync.core.ArraySet;
import com.cyvevel.sync.core.PathUtils;
import com.cyvevel.sync.core.ProgressListener;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.StringHelpers;
import com.cyvevel.sync.core.TransferState;
import com.cyvevel.sync.core.CloudCopyJob;
import com.cyvevel.sync.core.UriIconHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 前台传输服务：云盘下载与跨盘复制在这里执行，
 * 进度通过进程内静态的 transferState 发布，并同步到通知栏。
 */
public final class CloudTransferService extends Service {

    /**
     * The notification channel id. The channel is created with low importance in onStartCommand,
     * and because the id is non-empty, buildNotification clears sound, lights and vibration on the
     * builder, so alerting is left to the channel.
     */
    private static final String CHANNEL_ID = "sync-cloud-transfer";
    /**
     * One id is used by startForeground and by every notify call, so each progress update replaces
     * the same notification instead of adding a new one.
     */
    public static final int NOTIFICATION_ID = 3201;
    /** Starts, cancels and names the service's jobs. */
    public static final CloudTransferJobs JOBS = new CloudTransferJobs();
    /**
     * The cancel PendingIntent in buildNotification sends this action back to the service.
     * onStartCommand checks for it before looking at running or the job extra.
     */
    public static final String ACTION_CANCEL = "sync.cloud.cancel";
    /**
     * Holds the job JSON string. onStartCommand passes an empty string on when the extra is
     * absent.
     */
    public static final String EXTRA_JOB = "job";

    public static final CloudSessionFactory sharedProvider = new CloudSessionFactory(21);

    /** 当前传输状态，进程内共享 */
    public static volatile TransferState transferState =
            new TransferState(false, null, null, null, 63);

    /**
     * Created in onCreate. onStartCommand submits jobs through it, and onDestroy shuts down its
     * dispatcher. Both raise an uninitialized-property error if it is still null.
     */
    public SessionClient membership;
    /**
     * Set when a job is accepted and cleared by publishState. While it is true, further start
     * intents are ignored. A cancel that arrives while it is false just stops the service.
     */
    public boolean running;
    /**
     * Set only in onDestroy. Once it is true, publishState and cancel no longer write
     * transferState or notify, so late work cannot overwrite the stopped state that onDestroy
     * leaves behind.
     */
    public volatile boolean stopped;
    /**
     * The HTTP client of the request in flight. Cancel and onDestroy disconnect its connection to
     * break blocking I/O at once, and publishState clears it.
     */
    public volatile CloudHttpClient activeRequest;
    /**
     * Released and cleared by both publishState and onDestroy. Each checks isHeld first, because
     * releasing a lock that is not held throws.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Progress and cancel updates call notify only when this is positive. With zero they change
     * transferState alone.
     */
    public long lastNotifiedAt;
    /** 传输开始时的统一账号 id，用于检测账号变更 */
    public long accountId;
    /**
     * onDestroy stops it with shutdownNow, which interrupts any running task.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reset to false when a job is accepted and set by a cancel intent or onDestroy.
     * verifyAccountUnchanged turns it into a CancellationException at its next check.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /** Activity 侧关联 id，随状态一起回传 */
    public String requestId = "";

    /** 发布最终状态并收尾：复位工作标记、释放 wakeLock、结束前台服务 */
    public final void publishState(TransferState newState) {
        if (!stopped) {
            // newState is rebuilt rather than stored so that it carries the service's current
            // requestId, whatever the caller passed.
            transferState = new TransferState(newState.active, newState.message, newState.done, newState.total, newState.detail, requestId);
            // The notification is refreshed only while the state is active and one has been posted
            // (lastNotifiedAt is set). An inactive final state is left to stopForeground, which
            // removes the notification.
            if (newState.active && lastNotifiedAt > 0L) {
                NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mgr.notify(NOTIFICATION_ID, buildNotification());
            }
        }
        // The teardown below runs even when stopped is already true, so the lock and foreground
        // status are released whether or not the state was published.
        running = false;
        activeRequest = null;
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) lock.release();
        wakeLock = null;
        // STOP_FOREGROUND_REMOVE takes the notification down with foreground status. stopSelf then
        // ends the service, so the next job starts it again through onStartCommand.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Renders one snapshot of transferState. The title is fixed, the message is the text, a 0–100
     * progress bar is shown, the notification is ongoing while the state is active, there is one
     * cancel action, and a tap opens CloudDriveActivity. Most builder calls copy neutral defaults
     * from a freshly constructed Notification.
     */
    public final Notification buildNotification() {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT lets a rebuilt intent replace the extras of an existing one with the
        // same request code.
        PendingIntent openPending = PendingIntent.getActivity(this, 70, new Intent(this, CloudDriveActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent cancelPending = PendingIntent.getService(this, 71,
                new Intent(this, CloudTransferService.class).setAction(ACTION_CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The volatile field is read once, so every field used below comes from the same state
        // even if the worker publishes a new one mid-build.
        TransferState state = transferState;
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList people = new ArrayList<>();
        notification.icon = R.drawable.ic_folder;
        String message = state.message;
        CharSequence contentText = message;
        // Long messages are cut to their first 5120 characters. A 6000-character message shows
        // characters 0–5119. A null message passes through as null text.
        if (contentText != null && message.length() > 5120) {
            contentText = message.subSequence(0, 5120);
        }
        int notificationFlags = notification.flags;
        // FLAG_ONGOING_EVENT keeps an active transfer from being swiped away. It is cleared for
        // inactive states so a leftover notification can be dismissed.
        if (state.active) {
            notification.flags = notificationFlags | Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags = notificationFlags & ~Notification.FLAG_ONGOING_EVENT;
        }
        long total = state.total;
        // Integer percent of done over total. For example, done 250 of total 1000 gives 25. A
        // total of zero or less avoids the division, shows 0 and marks the bar as indeterminate.
        int percent = total > 0L ? (int) (state.done * 100L / total) : 0;
        boolean indeterminate = total <= 0L;
        actions.add(new NotificationAction(cancelPending));
        Bundle builderExtras = new Bundle();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView).setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setContentTitle("Sync 云盘").setContentText(contentText).setContentInfo(null)
                .setContentIntent(openPending).setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0)
                .setProgress(100, percent, indeterminate);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
        int actionCount = actions.size();
        int actionIndex = 0;
        // Converts each NotificationAction into a platform Notification.Action. It resolves the
        // icon, copies the extras, stamps the compat keys and calls the API-gated setters.
        while (actionIndex < actionCount) {
            Object item = actions.get(actionIndex);
            actionIndex++;
            NotificationAction action = (NotificationAction) item;
            IconCompat icon = action.icon;
            boolean allowGeneratedReplies = action.allowGeneratedReplies;
            Bundle actionExtras = action.extras;
            Icon platformIcon;
            resolveIcon: {
                // The switch picks a conversion by icon type. A null icon gives an action without
                // an icon. TYPE_UNKNOWN leaves the labelled block at once and skips the tint-list
                // step. Most other types go through toIcon(this) and then have their tint list
                // applied.
                if (icon != null) {
                    int type = icon.mType;
                    switch (type) {
                        case IconCompat.TYPE_UNKNOWN:
                            platformIcon = icon.toIcon(this);
                            break resolveIcon;
                        case IconCompat.TYPE_BITMAP:
                            platformIcon = icon.toIcon(this);
                            break;
                        case IconCompat.TYPE_RESOURCE:
                            {
                                String resPackage;
                                if (type == IconCompat.TYPE_UNKNOWN) {
                                    Object source = icon.toIcon(this);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        resPackage = Api28Helper.getResPackage(source);
                                    } else {
                                        try {
                                            resPackage = (String) source.getClass().getMethod("getResPackage", null).invoke(source, null);
                                        } catch (IllegalAccessException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        } catch (InvocationTargetException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        } catch (NoSuchMethodException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        }
                                    }
                                } else {
                                    if (type != IconCompat.TYPE_RESOURCE) {
                                        Assertions.fail("called getResPackage() on " + icon);
                                        return null;
                                    }
                                    // A resource icon uses mString1 as its package when that is
                                    // non-empty and otherwise falls back to getResPackage(). mInt1
                                    // supplies the resource id.
                                    String packageName = icon.mString1;
                                    resPackage = packageName != null && !TextUtils.isEmpty(packageName)
                                            ? icon.mString1 : icon.getResPackage();
                                }
                                platformIcon = Icon.createWithResource(resPackage, icon.mInt1);
                                break;
                            }
                        case IconCompat.TYPE_DATA:
                            platformIcon = icon.toIcon(this);
                            break;
                        case IconCompat.TYPE_URI:
                            platformIcon = icon.toIcon(this);
                            break;
                        case IconCompat.TYPE_ADAPTIVE_BITMAP:
                            platformIcon = icon.toIcon(this);
                            break;
                        case IconCompat.TYPE_URI_ADAPTIVE_BITMAP:
                            // Below Android R a file-URI adaptive icon cannot be resolved without
                            // a Context, so this type is rejected there with
                            // IllegalArgumentException.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                String error = "Context is required to resolve the file uri of the icon: " + icon.getUri();
                                throw new IllegalArgumentException(error);
                            }
                            platformIcon = UriIconHelper.createFromUri(icon.getUri());
                            break;
                        default:
                            Assertions.failArgument("Unknown type");
                            return null;
                    }
                    ColorStateList tintList = icon.mTintList;
                    if (tintList != null) {
                        platformIcon.setTintList(tintList);
                    }
                    // toIcon has applied the tint mode.
                } else {
                    platformIcon = null;
                }
            }
            CharSequence title = action.title;
            PendingIntent actionIntent = action.actionIntent;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(platformIcon, title, actionIntent);
            Bundle actionBundle;
            if (actionExtras != null) {
                // The action's extras are copied, so the keys written below do not change the
                // action's own bundle.
                actionBundle = new Bundle(actionExtras);
            } else {
                actionBundle = new Bundle();
            }
            // The same flag is written to the compat extras key and to the platform builder, so
            // readers of either one see the same value.
            actionBundle.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
            actionBundle.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
            // Each helper call below runs only when the SDK level meets the check in front of it,
            // so older platforms never reach it.
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.P) {
                Api28Helper.setSemanticAction(actionBuilder);
            }
            if (sdkInt >= Build.VERSION_CODES.Q) {
                Api29Helper.setContextual(actionBuilder);
            }
            if (sdkInt >= Build.VERSION_CODES.S) {
                Api31Helper.setAuthenticationRequired(actionBuilder);
            }
            actionBundle.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface);
            actionBuilder.addExtras(actionBundle);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        // VISIBILITY_PRIVATE hides the message text on a secure lock screen, and no public version
        // is supplied.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            int personCount = persons.size();
            ArrayList resolvedPeople = new ArrayList<>(personCount);
            Iterator iterator = persons.iterator();
            if (iterator.hasNext()) {
                iterator.next().getClass();
                throw new ClassCastException();
            }
            int resolvedCount = resolvedPeople.size();
            int capacity = people.size() + resolvedCount;
            ArraySet merged = new ArraySet();
            merged.hashes = EmptyArrays.INTS;
            merged.values = EmptyArrays.OBJECTS;
            if (capacity > 0) {
                merged.hashes = new int[capacity];
                merged.values = new Object[capacity];
            }
            merged.addAll(resolvedPeople);
            merged.addAll(people);
            people = new ArrayList<>(merged);
        }
        if (!people.isEmpty()) {
            int peopleCount = people.size();
            int personIndex = 0;
            while (personIndex < peopleCount) {
                Object person = people.get(personIndex);
                personIndex++;
                builder.addPerson((String) person);
            }
        }
        Bundle extras;
        if (invisibleActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            for (int index = 0; index < invisibleActions.size(); index++) {
                String key = Integer.toString(index);
                NotificationAction action = (NotificationAction) invisibleActions.get(index);
                Bundle actionBundle = new Bundle();
                IconCompat icon = action.icon;
                Bundle actionExtras = action.extras;
                actionBundle.putInt("icon", icon != null ? icon.getResId() : 0);
                actionBundle.putCharSequence("title", action.title);
                actionBundle.putParcelable("actionIntent", action.actionIntent);
                Bundle extrasCopy;
                if (actionExtras != null) {
                    extrasCopy = new Bundle(actionExtras);
                } else {
                    extrasCopy = new Bundle();
                }
                extrasCopy.putBoolean("android.support.allowGeneratedReplies", action.allowGeneratedReplies);
                actionBundle.putBundle("extras", extrasCopy);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action.showsUserInterface);
                actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                invisibleBundle.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            extras = null;
        }
        builder.setExtras(extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        // Because the channel id is non-empty, per-notification sound, defaults, lights and
        // vibration are cleared. This leaves alerting to the low-importance channel, so progress
        // refreshes stay silent.
        if (!TextUtils.isEmpty(CHANNEL_ID)) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.P) {
            Iterator iterator = persons.iterator();
            if (iterator.hasNext()) {
                iterator.next().getClass();
                throw new ClassCastException();
            }
        }
        if (sdk >= Build.VERSION_CODES.Q) {
            Api29Helper.setAllowSystemGeneratedContextualActions(builder);
            Api29Helper.setBubbleMetadata(builder);
        }
        if (sdk >= 36) {
            Api36Helper.configure(builder);
        }
        return builder.build();
    }

    /** 按任务描述执行下载或跨盘复制，下载时返回落盘路径 */
    public final String runTransfer(JSONObject plan, CloudHttpClient client) {
        // Reads the plan keys provider and mode. node needs id, name and folder, while size, path
        // and sha1 are optional. Copy mode also needs target. A download returns the absolute path
        // of the saved file and a copy returns "". Every exception, including JSONException and
        // CancellationException, leaves through sneakyThrow unchanged.
        try {
            // This check runs before any session is created, so a cancel or account switch that
            // happened while the job was queued stops it before any network work.
            verifyAccountUnchanged();
            String token = plan.getString("provider");
            CloudProvider provider = CloudTransferJobs.parseProvider(token);
            CloudSession source = CloudSessionFactory.createSession(this, provider, client, null);
            ProgressListener progress = new ProgressListener(this, provider, 0);

            String mode = plan.getString("mode");
            if (Checks.areEqual(mode, "download")) {
                int sdk = Build.VERSION.SDK_INT;
                // Storage access is checked first. On R and later, all-files access is enough.
                // Otherwise the device must be below Q or use legacy storage, and the external
                // root must be listable. For example, on API 30 without all-files access and
                // without legacy storage the check fails, and the permission error below is
                // reported.
                if (sdk >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
                        || (sdk < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
                        && Environment.getExternalStorageDirectory().listFiles() != null) {
                    JSONObject remote = plan.getJSONObject("node");
                    String id = remote.getString("id");
                    String nodeName = remote.getString("name");
                    boolean folder = remote.getBoolean("folder");
                    // optLong and optString give 0 and "" when size, path or sha1 are missing.
                    long size = remote.optLong("size");
                    String path = remote.optString("path");
                    String sha1 = remote.optString("sha1");
                    CloudNode node = new CloudNode(size, id, nodeName, path, sha1, folder);

                    // The cache root is separated per account and per provider, so staged data
                    // from one account or drive never mixes with another.
                    File cacheRoot = new File(getCacheDir(), "cloud-downloads/" + accountId + "/" + provider.name());
                    File shareRoot = new File(Environment.getExternalStorageDirectory(), "download/sync/yun");
                    // 净化文件名：替换路径分隔符等非法字符，去掉首尾空白和末尾的点并限制长度；
                    // 同名冲突时在扩展名前追加 (1)、(2)…
                    Pattern unsafeChars = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

                    // Backslash, slash, colon, asterisk, question mark, quote, angle brackets,
                    // pipe and control characters become "_". For example, "a/b:c.txt" becomes
                    // "a_b_c.txt".
                    String safeFilename = unsafeChars.matcher(nodeName).replaceAll("_");

                    String trimmed = StringHelpers.trim(safeFilename).toString();
                    int n = 1;
                    int maxNameLength = 160;
                    // Whitespace is trimmed first, then trailing dots are stripped, then the name
                    // is cut to 160 characters. For example, " report.. " becomes "report".
                    String name = StringHelpers.take(maxNameLength, StringHelpers.trimEnd(trimmed, '.'));
                    if (StringHelpers.isBlank(name)) {
                        name = "未命名文件";
                    }

                    File dest = new File(shareRoot, name);
                    // Each candidate is rebuilt from the original name with the next counter, so
                    // suffixes never stack. If "a.txt" exists, the loop tries "a (1).txt", then "a
                    // (2).txt". A dot at index 0, as in ".env", is not treated as an extension, so
                    // the result is ".env (1)".
                    while (dest.exists()) {
                        int extDot = StringHelpers.lastIndexOf(name, '.', 0, 6);
                        Integer dot = extDot > 0 ? extDot : null;
                        int base = dot != null ? dot : name.length();
                        String namePart = StringHelpers.take(base, name);
                        String extPart = name.substring(base);
                        String candidate = namePart + " (" + n + ")" + extPart;
                        dest = new File(shareRoot, candidate);
                        n++;
                    }
                    PathUtils.download(source, node, dest, client, cacheRoot, progress);
                    // The second check runs after the download, so an account switch or cancel
                    // during the transfer fails the job before the file is recorded in FileCache.
                    verifyAccountUnchanged();

                    // This is the same shared folder as shareRoot. The FileCache is built with
                    // this folder, a metadata folder in internal storage and the starting account
                    // id, and storeEntry is given the provider, node and final file.
                    File downloadDir = new File(Environment.getExternalStorageDirectory(), "download/sync/yun");
                    File metadataDir = new File(getFilesDir(), "cloud-downloads");
                    new FileCache(downloadDir, metadataDir, accountId).storeEntry(provider, node, dest);
                    return dest.getAbsolutePath();
                }
                Assertions.fail("请先授予存储权限");
                return null;
            }

            if (Checks.areEqual(mode, "copy")) {
                JSONObject remote = plan.getJSONObject("node");
                String id = remote.getString("id");
                String nodeName = remote.getString("name");
                boolean folder = remote.getBoolean("folder");
                long size = remote.optLong("size");
                String path = remote.optString("path");
                String sha1 = remote.optString("sha1");
                CloudNode node = new CloudNode(size, id, nodeName, path, sha1, folder);

                // Only a single file can be copied, and the target provider must differ from the
                // source. Folders and same-provider targets are reported as failures.
                if (!folder) {
                    String destToken = plan.getString("target");
                    CloudProvider target = CloudTransferJobs.parseProvider(destToken);
                    if (target != provider) {
                        // The destination session shares the caller's HTTP client with the source
                        // session.
                        CloudSession destSession = CloudSessionFactory.createSession(this, target, client, null);
                        File cacheDir = new File(getCacheDir(), "cloud-transfer");
                        CloudCopyJob uploader = new CloudCopyJob(source, node, client, progress,
                                this, target, destSession, plan);

                        // 临时文件放在缓存目录 cloud-transfer 下，随机名避免冲突
                        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                            Assertions.fail("无法创建临时目录");
                            return null;
                        }
                        // A random UUID in the file name keeps concurrent or leftover temporary
                        // files from colliding.
                        File tempFile = new File(cacheDir, "transfer-" + UUID.randomUUID());
                        try {
                            uploader.copyThrough(tempFile);
                        } finally {
                            // The finally block runs on success, failure and cancellation alike.
                            // It deletes the temporary file and any sibling whose name starts with
                            // "." plus the temporary name plus ".".
                            tempFile.delete();
                            // 清理以该临时文件名为前缀的残留文件
                            File[] residuals = cacheDir.listFiles();
                            if (residuals != null) {
                                ArrayList<File> stale = new ArrayList<>();
                                for (File residual : residuals) {
                                    String rn = residual.getName();
                                    if (StringHelpers.startsWith(rn, "." + tempFile.getName() + ".", false)) {
                                        stale.add(residual);
                                    }
                                }
                                for (File residual : stale) {
                                    residual.delete();
                                }
                            }
                        }
                        // A cross-drive copy leaves no local file, so it returns an empty string
                        // instead of a path.
                        return "";
                    }
                    Assertions.fail("请选择其他云盘");
                    return null;
                }
                Assertions.fail("跨盘复制请选择单个文件");
                return null;
            }

            // Reached for any mode other than "download" or "copy".
            Assertions.fail("传输任务无效");
            return null;
        } catch (Throwable t) {
            // sneakyThrow never returns. The throw in front of it only satisfies Java's flow
            // rules, so a checked exception such as JSONException leaves this method without being
            // declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * 检查取消标记，并比较当前统一账号与传输开始时的账号；
     * 已取消则抛 CancellationException，账号不同则报错中止。
     */
    public final void verifyAccountUnchanged() {
        // Cancellation is checked first, so a cancelled job always ends with CancellationException
        // even if the account has also changed.
        if (cancelRequested.get()) throw new CancellationException();
        Context ctx = getApplicationContext();
        getSharedPreferences("cloud_drive_credentials", Context.MODE_PRIVATE);
        SessionStore store = new SessionStore(Objects.requireNonNull(ctx));
        AccountSession session = store.currentSession();
        // With no current session the id is 0. A job started with no session therefore passes as
        // long as no one signs in. For example, if the job started as account 42 and the user has
        // since signed out, 0 does not equal 42 and the job fails.
        long current = session != null ? session.user.id : 0L;
        if (current == accountId) {
            return;
        }
        Assertions.fail("统一账号已改变，传输已停止");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before onStartCommand and onDestroy, which both require membership to be
        // set.
        membership = new SessionClient(this);
    }

    // 服务销毁时：断开正在进行的连接、关闭执行器、释放 wakeLock，
    // 若仍处于传输中则把状态复位为已停止。
    @Override
    public void onDestroy() {
        // stopped is set first, so any publishState racing in from the worker no longer writes
        // state or notifies after destruction begins.
        stopped = true;
        // This makes the next verifyAccountUnchanged call in work still running throw
        // CancellationException.
        cancelRequested.set(true);
        CloudHttpClient active = activeRequest;
        if (active != null) {
            HttpURLConnection connection = active.connection;
            if (connection != null) connection.disconnect();
        }
        worker.shutdownNow();
        SessionClient membership = this.membership;
        if (membership == null) {
            Checks.throwUninitializedProperty("membership");
            throw null;
        }
        ((ExecutorService) membership.dispatcher).shutdownNow();
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) lock.release();
        wakeLock = null;
        // Only an active state is replaced. A finished or failed final state stays visible to the
        // UI, while an interrupted one becomes an inactive message asking the user to start the
        // transfer again.
        if (transferState.active) {
            transferState = new TransferState(false, "传输已停止，请重新发起", null, requestId, 28);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may pass a null intent. It is handled below without reading any extras.
        String action = intent != null ? intent.getAction() : null;
        // Cancel is handled before the null and running checks, so it works while a transfer is in
        // progress.
        if (Checks.areEqual(action, ACTION_CANCEL)) {
            cancelRequested.set(true);
            // 断开连接以立即中断正在进行的传输
            CloudHttpClient request = activeRequest;
            if (request != null) {
                HttpURLConnection connection = request.connection;
                if (connection != null) connection.disconnect();
            }
            // With no job running there is nothing to interrupt, so the service just stops.
            if (!running) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if (!stopped) {
                // The cancelling state has zero totals, so the notification shows an indeterminate
                // bar until publishState writes the final state.
                transferState = new TransferState(true, "正在取消…", 0L, 0L, "", requestId);
                if (lastNotifiedAt > 0L) {
                    NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mgr.notify(NOTIFICATION_ID, buildNotification());
                    return START_NOT_STICKY;
                }
            }
            return START_NOT_STICKY;
        }
        // A null intent carries no job, so the service stops instead of running an empty transfer.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 同一时刻只处理一次传输，重复到达的请求直接忽略
        if (running) {
            return START_NOT_STICKY;
        }
        // running is set before anything else, so a duplicate start intent arriving during setup
        // is ignored.
        running = true;
        // Clears a cancel left over from the previous job, so it cannot abort this one.
        cancelRequested.set(false);
        Context appCtx = getApplicationContext();
        getSharedPreferences("cloud_drive_credentials", Context.MODE_PRIVATE);
        SessionStore authStore = new SessionStore(Objects.requireNonNull(appCtx));
        AccountSession authSessionAtStart = authStore.currentSession();
        // The account snapshot that verifyAccountUnchanged compares against. It is 0 when no
        // session exists.
        accountId = authSessionAtStart != null ? authSessionAtStart.user.id : 0L;

        String startRequestId = intent.getStringExtra("requestId");
        this.requestId = startRequestId == null ? "" : startRequestId;

        if (!stopped) {
            transferState = new TransferState(true, "正在准备下载…", 0L, 0L, "", requestId);
            if (lastNotifiedAt > 0L) {
                NotificationManager notifSvc = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifSvc.notify(NOTIFICATION_ID, buildNotification());
            }
        }

        // The channel must exist before startForeground posts to it. Re-creating an existing
        // channel does not reset the importance the user chose.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "云盘文件传输", NotificationManager.IMPORTANCE_LOW));

        // The service enters the foreground before the job is submitted, so it is already
        // foreground while the work runs.
        startForeground(NOTIFICATION_ID, buildNotification());

        String transferJson = intent.getStringExtra(EXTRA_JOB);
        if (transferJson == null) transferJson = "";
        SessionClient membership = this.membership;
        if (membership == null) {
            Checks.throwUninitializedProperty("membership");
            throw null;
        }
        // Work runs on the SessionClient, not on the main thread. START_NOT_STICKY means a killed
        // service is not restarted with a null intent to retry.
        SessionClient.submit(membership, 10, null, null, new JobRunnable(0, this, transferJson), 6);
        return START_NOT_STICKY;
    }

    /** 不声明地重新抛出受检异常 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast to T is unchecked and does nothing at runtime, so the
        // original throwable is thrown unchanged, whether it is checked or not.
        throw (T) thrown;
    }
}
