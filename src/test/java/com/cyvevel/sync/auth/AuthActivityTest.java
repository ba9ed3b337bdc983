/*
 * Robolectric tests drive AuthActivity through its own views. Helpers find views by shown text,
 * hint or tag, type into fields and click. Waiting is done by alternating short sleeps with
 * main-looper idling while background requests to AccountStandIn answer. Some tests advance the
 * looper clock to run posted countdowns, polls and periodic checks, and session state is read back
 * through SessionStore. SiblingProvider and sibling() install another package holding an account
 * provider, to exercise signing in through a sibling app.
 */
package com.cyvevel.sync.auth;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.findText;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.idleFor;
import static com.cyvevel.sync.TestScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.LoginFlow;
import com.cyvevel.sync.core.SessionStore;
import com.cyvevel.sync.core.Unit;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.StubHttpsServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in screen against the account stand-in, driven through its own views. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        context = RuntimeEnvironment.getApplication();
    }

    private AccountSession session() {
        // Read fresh from SessionStore on each use; null when nothing is signed in.
        return new SessionStore(context).currentSession();
    }

    /** Opens the screen as the program does and waits for the app status check. */
    private AuthActivity open(String shown) throws InterruptedException {
        // Creating the screen starts the app status check, and the screen's content only appears
        // after it answers, so open waits for the given text.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, new Intent(context, AuthActivity.class)).setup().get();
        await(() -> findText(activity, shown) != null);
        return activity;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep then a looper idle, about ten seconds. The sleep lets
        // background threads answer, and the idle runs what they posted.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets the screen's posted tasks due within seconds run, then waits for condition. */
    private static void after(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Moves the main looper clock forward, running tasks due within that window, such as a
        // countdown's one-second step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        await(condition);
    }

    /** Waits for condition while the screen's clock moves on, so the polls that come due run. */
    private static void ticking(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the clock 500 ms, so up to 100 rounds cover 50 s of screen time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleFor(500);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the button showing text (an icon button is the label's parent). */
    private static void click(Activity activity, String text) {
        View view = findText(activity, text);
        assertNotNull(text, view);
        // Climbs from the label to the first ancestor with a click listener, so clicking an icon
        // button's text reaches the button.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void type(Activity activity, String hint, String text) {
        EditText input = findInput(activity.getWindow().getDecorView(), hint);
        assertNotNull(hint, input);
        input.setText(text);
    }

    private static EditText findInput(View view, String hint) {
        // Depth-first over the view tree; the first EditText in child order whose hint equals the
        // text wins.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findInput(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String pollStatus(Activity activity) {
        // The status label is found by tag; null means the QR view is not showing.
        TextView status = activity.getWindow().getDecorView().findViewWithTag("oww-poll-status");
        return status == null ? null : status.getText().toString();
    }

    @Test
    public void passwordSignInReturnsToTheGatedJob() throws Exception {
        // A plain activity acts as the screen that gates a job behind sign-in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginFlow flow = new LoginFlow(host);
        AtomicBoolean jobRan = new AtomicBoolean();
        // The job only records that it ran; the second callback ignores its message.
        flow.startLogin(() -> {
            jobRan.set(true);
            return Unit.INSTANCE;
        }, message -> Unit.INSTANCE);
        // LoginFlow starts AuthActivity from the host, which Robolectric only records, so the
        // recorded intent is used to build the screen by hand.
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, started).setup().get();
        await(() -> findText(activity, "账号密码登录") != null);
        click(activity, "账号密码登录");
        type(activity, "账号或邮箱", "alice@example.com");
        type(activity, "密码", "secret1");
        click(activity, "登录");
        await(activity::isFinishing);
        assertEquals("alice", session().user.nickname);

        // Run once the sign-in screen has finished, this carries on the pending job now that a
        // session exists; destroy releases the flow.
        flow.resumeLogin();
        await(jobRan::get);
        flow.destroy();
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldsAreCaught() throws Exception {
        AuthActivity activity = open("账号密码登录");
        click(activity, "账号密码登录");
        // Empty fields are caught on the screen, one at a time, before any request is sent.
        click(activity, "登录");
        assertNotNull(findText(activity, "请输入账号或邮箱。"));
        type(activity, "账号或邮箱", "alice");
        click(activity, "登录");
        assertNotNull(findText(activity, "请输入密码。"));

        type(activity, "密码", "wrong-password");
        click(activity, "登录");
        await(() -> findText(activity, "账号或密码错误") != null);
        assertFalse(activity.isFinishing());
        // A rejected password clears the password field and stores no session.
        assertEquals("", findInput(activity.getWindow().getDecorView(), "密码").getText().toString());
        assertNull(session());
    }

    @Test
    public void registerSendsAnEmailCode() throws Exception {
        AuthActivity activity = open("注册新账号");
        click(activity, "注册新账号");
        type(activity, "账号", "bob");
        type(activity, "密码（至少 6 位）", "secret2");
        type(activity, "确认密码", "secret2");
        type(activity, "邮箱", "bob@example.com");
        click(activity, "发送验证码");
        // The confirmation shows the address masked to its first character.
        await(() -> findText(activity, "验证码已发送至 b***@example.com。") != null);
        // The send button turns into a disabled 60 s countdown; one second of looper time later it
        // reads 59 s.
        TextView send = findText(activity, "重新发送 60s");
        assertNotNull(send);
        assertFalse(send.isEnabled());
        after(1, () -> "重新发送 59s".contentEquals(send.getText()));
        assertNotNull(AccountStandIn.emailCode("bob@example.com"));
    }

    @Test
    public void qrSignInPollsUntilThePhoneApproves() throws Exception {
        AuthActivity activity = open("手机扫码登录");
        click(activity, "手机扫码登录");
        // Choosing QR sign-in creates a ticket, and the tagged status label then shows the waiting
        // text.
        await(() -> "等待手机确认授权…".equals(pollStatus(activity)));
        String ticket = AccountStandIn.lastTicket();
        assertNotNull(findText(activity, "刷新"));
        // Two seconds of polling leave the ticket pending and the screen open.
        after(2, () -> "pending".equals(AccountStandIn.ticketStatus(ticket)));
        assertFalse(activity.isFinishing());

        AccountStandIn.approveTicket(ticket, "alice");
        // Once the ticket is approved, the advancing clock lets the next poll see it, after which
        // the screen stores the session and closes.
        ticking(activity::isFinishing);
        assertEquals("alice", session().user.nickname);
    }

    @Test
    public void anExpiredQrTicketShowsItIsNoLongerValid() throws Exception {
        AuthActivity activity = open("手机扫码登录");
        click(activity, "手机扫码登录");
        await(() -> "等待手机确认授权…".equals(pollStatus(activity)));
        String ticket = AccountStandIn.lastTicket();
        // The next poll sees the expiry and shows that the code is no longer valid, without
        // signing in.
        AccountStandIn.expireTicket(ticket);
        after(2, () -> "二维码已失效，请刷新。".equals(pollStatus(activity)));
        assertFalse(activity.isFinishing());
        assertNull(session());

        // Refresh creates a new ticket, so lastTicket differs from the expired one.
        click(activity, "刷新");
        await(() -> "等待手机确认授权…".equals(pollStatus(activity)));
        assertNotEquals(ticket, AccountStandIn.lastTicket());
    }

    /** A sibling app's account provider: signs the offered ticket in with its own account. */
    public static final class SiblingProvider extends ContentProvider {
        static String caller;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The screen passes its own package name here; the sibling test checks it.
            caller = arg;
            AccountStandIn.approveTicket(extras.getString("ticket"), "alice");
            Bundle answer = new Bundle();
            answer.putBoolean("accepted", "link".equals(method));
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Installs packageName, signed with signature, holding the provider under the browser's authority. */
    private void sibling(String packageName, Signature signature) throws Exception {
        // This app's own package is re-signed with OURS each time, so the signature comparison has
        // a value for this app.
        PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        self.signatures = new Signature[]{OURS};
        shadowOf(context.getPackageManager()).installPackage(self);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[]{signature};
        ProviderInfo provider = new ProviderInfo();
        // Every sibling install claims the same authority, so which package holds it decides
        // whether the screen trusts it.
        provider.authority = "com.cyvevel.browser.account";
        provider.packageName = packageName;
        provider.name = SiblingProvider.class.getName();
        info.providers = new ProviderInfo[]{provider};
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(SiblingProvider.class, "com.cyvevel.browser.account");
    }

    /**
     * Only equality with the sibling's signature matters, not the bytes.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3, 4});

    @Test
    public void oneTapSignInThroughASiblingApp() throws Exception {
        // An app signed otherwise that holds the sibling's authority is not offered the ticket.
        SiblingProvider.caller = null;
        sibling("com.example.other", new Signature(new byte[]{9, 9, 9}));
        // With a differently signed holder the screen still opens normally to the sign-in choices.
        AuthActivity other = open("账号密码登录");
        // The screen has decided about the ticket, and none is pending, and the provider was never
        // called.
        await(() -> other.ticketRequested && other.pendingTicket == null);
        assertNull(SiblingProvider.caller);
        assertNull(session());
        // Removed so the same-signed install below is the only holder of the authority.
        shadowOf(context.getPackageManager()).removePackage("com.example.other");

        sibling("com.cyvevel.browser", OURS);
        // With a same-signed sibling the screen finishes with no click: the sibling approves the
        // ticket and the screen takes up the session.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, new Intent(context, AuthActivity.class)).setup().get();
        await(activity::isFinishing);
        // The sibling saw this app's package as caller.
        assertEquals("com.cyvevel.sync", SiblingProvider.caller);
        assertEquals("alice", session().user.nickname);
    }

    @Test
    public void signedInViewAndSignOut() throws Exception {
        signIn(context, "alice", "secret1");
        AuthActivity activity = open("退出登录");
        assertNotNull(findText(activity, "alice"));
        assertNotNull(findText(activity, "alice@example.com"));
        click(activity, "退出登录");
        // Signing out clears the local session and ends every backend session for the account.
        await(() -> findText(activity, "已安全退出账号。") != null);
        assertNull(session());
        assertEquals(0, AccountStandIn.liveSessions("alice"));
        assertNotNull(findText(activity, "账号密码登录"));
    }

    @Test
    public void signOutWithTheBackendDownStillClearsTheSession() throws Exception {
        signIn(context, "alice", "secret1");
        AuthActivity activity = open("退出登录");
        // Unregistering the host makes backend requests fail.
        StubHttpsServer.unregister(AccountStandIn.HOST);
        click(activity, "退出登录");
        // Sign-out still clears the local session, and the screen says so; the backend session
        // stays live.
        await(() -> findText(activity, "服务器暂时不可达，本地登录凭据已清除。") != null);
        assertNull(session());
        assertEquals(1, AccountStandIn.liveSessions("alice"));
    }

    @Test
    public void anUnreachableStatusCheckOffersARetry() throws Exception {
        // The status check fails while the host is unregistered, so the screen offers a retry.
        StubHttpsServer.unregister(AccountStandIn.HOST);
        AuthActivity activity = open("云控校验失败，请检查网络后重试。");
        // The backend is restarted before the retry, so the second check succeeds and shows the
        // sign-in choices.
        AccountStandIn.start();
        click(activity, "重试");
        await(() -> findText(activity, "账号密码登录") != null);
    }

    @Test
    public void aBlockedAppShowsADialogThatClosesTheTask() throws Exception {
        // The stored message is shown in a dialog in place of the sign-in choices.
        AccountStandIn.setAppStatus(true, true, "本应用已停止服务");
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, new Intent(context, AuthActivity.class)).setup().get();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("本应用已停止服务", shadowOf(dialog).getMessage().toString());
        assertNull(findText(activity, "账号密码登录"));
        // The negative button closes the task, leaving the activity finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReplacedSessionIsFoundByThePeriodicCheck() throws Exception {
        signIn(context, "alice", "secret1");
        AuthActivity activity = open("退出登录");
        // Once the checks started so far have answered, the next one is 300 s away.
        click(activity, "刷新状态");
        // The manual refresh's success message marks that the outstanding checks have answered.
        await(() -> findText(activity, "登录状态有效，账号资料已刷新。") != null);
        // The backend now treats this device's session as replaced, but nothing on the screen
        // notices yet.
        AccountStandIn.signInElsewhere("alice");
        // Nothing is asked until the 300 s re-check.
        after(299, () -> true);
        // After 299 s the local session is still stored, so no check ran early.
        assertNotNull(session());
        // One more second brings the 300 s check. It finds the replaced session, shows the dialog
        // and clears the session.
        after(1, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("账号已在另一台设备登录", shadowOf(dialog).getTitle().toString());
        assertNull(session());

        // "一键登录" tries the sibling apps with a new ticket.
        String before = AccountStandIn.lastTicket();
        // The positive button starts the sibling-app attempt, which creates a ticket differing
        // from the last one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> AccountStandIn.lastTicket() != null && !AccountStandIn.lastTicket().equals(before));
        // Meanwhile the screen is back on the sign-in choices.
        assertNotNull(findText(activity, "账号密码登录"));
    }
}
