/*
 * Robolectric tests for AccountLinkActivity, the screen another app opens to get a login ticket
 * approved with the account signed in here. Each test builds the activity from an intent with the
 * target app id, display name and ticket, and sets the calling package on the shadow. It then
 * finds buttons by their visible text and clicks them. Results are read back from the activity's
 * result code and extras, and from the ticket status AccountStandIn records.
 */
package com.cyvevel.sync.auth;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.awaitIdle;
import static com.cyvevel.sync.TestScreens.findText;
import static com.cyvevel.sync.TestScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cyvevel.sync.stubs.AccountStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A sibling app opens the link screen to sign in with this app's account. */
@RunWith(RobolectricTestRunner.class)
public class AccountLinkActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any sign-in or ticket creation, so every test starts
        // from the state accountStandIn sets up.
        accountStandIn();
        context = RuntimeEnvironment.getApplication();
    }

    private Activity open(String target, String ticket) {
        // The usual case, where the caller names itself as target; the three-argument form lets a
        // test make the two differ.
        return open(target, target, ticket);
    }

    /** Started for a result by caller, as a sibling app does. */
    private Activity open(String caller, String target, String ticket) {
        Intent intent = new Intent(context, AccountLinkActivity.class).putExtra("target_app_id", target).putExtra("target_display_name", "小烤鱼浏览器").putExtra("ticket", ticket);
        ActivityController<AccountLinkActivity> controller = Robolectric.buildActivity(AccountLinkActivity.class, intent);
        // Set before setup(), which runs the creation lifecycle, so the activity already sees this
        // caller when it first checks the request.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }

    private static TextView click(Activity activity, String text) {
        TextView view = findText(activity, text);
        // Fails with the searched text as the message when no view shows it, rather than with a
        // NullPointerException on the click.
        assertNotNull(text, view);
        view.performClick();
        return view;
    }

    @Test
    public void oneTapApprovesTheTicket() throws Exception {
        signIn(context, "alice", "secret1");
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        Activity activity = open("com.cyvevel.browser", ticket);
        assertNotNull(findText(activity, "账号：alice"));
        assertNotNull(findText(activity, "小烤鱼浏览器 请求使用当前账号登录，请确认后继续。"));
        click(activity, "一键登录");
        // Approval completes off the click, so the result code is only read once the activity is
        // finishing.
        awaitIdle("the screen closes", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("authenticated", AccountStandIn.ticketStatus(ticket));
    }

    @Test
    public void aFailedApprovalShowsWhyAndAllowsARetry() throws Exception {
        signIn(context, "alice", "secret1");
        // A ticket the backend does not know.
        Activity activity = open("com.cyvevel.browser", "x".repeat(43));
        // The button is disabled while the request is out, so its becoming enabled again marks
        // that the failure answer arrived.
        TextView button = click(activity, "一键登录");
        awaitIdle("the button is enabled again", button::isEnabled);
        assertNotNull(findText(activity, "登录请求已失效"));
        // A failure keeps the screen open with a message, so the user can tap again.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unusableRequestsAreCancelledAsUnavailable() throws Exception {
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        // No session.
        assertUnavailable(open("com.cyvevel.browser", ticket));
        signIn(context, "alice", "secret1");
        // An unrecognised caller naming itself as target.
        assertUnavailable(open("com.example.untrusted", ticket));
        // Another app that names a trusted sibling.
        assertUnavailable(open("com.example.untrusted", "com.cyvevel.browser", ticket));
        // Cut one character short, the ticket is refused at once with the unavailable result. The
        // unknown 43-character ticket above instead reaches the backend and shows a message.
        assertUnavailable(open("com.cyvevel.browser", ticket.substring(0, 42)));
    }

    private static void assertUnavailable(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default of false means a missing extra fails the check, so the extra must be present
        // and true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("link_unavailable", false));
    }

    @Test
    public void otherAccountAndBackCancel() throws Exception {
        signIn(context, "alice", "secret1");
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        // Each label gets a fresh screen with the same ticket; both buttons must cancel without
        // approving.
        for (String label : new String[]{"登录其他账号", "‹  返回"}) {
            Activity activity = open("com.cyvevel.browser", ticket);
            click(activity, label);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
        // Neither cancel path touched the backend ticket, so it is still pending.
        assertEquals("pending", AccountStandIn.ticketStatus(ticket));
    }
}
