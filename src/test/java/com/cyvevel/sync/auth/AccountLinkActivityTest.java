package com.cyvevel.sync.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevel.sync.core.RepositoryTask;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.stubs.AccountStandIn;
import com.cyvevel.sync.stubs.AndroidKeyStoreStandIn;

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
        AndroidKeyStoreStandIn.install();
        AccountStandIn.start();
        AccountStandIn.addAccount("alice", "alice@example.com", "secret1");
        context = RuntimeEnvironment.getApplication();
    }

    private void signIn() {
        SessionClient client = new SessionClient(context, 0);
        new RepositoryTask(client, "alice", "secret1", 0).invoke();
        client.shutdown();
    }

    private Activity open(String target, String ticket) {
        Intent intent = new Intent(context, AccountLinkActivity.class).putExtra("target_app_id", target).putExtra("target_display_name", "小烤鱼浏览器").putExtra("ticket", ticket);
        ActivityController<AccountLinkActivity> controller = Robolectric.buildActivity(AccountLinkActivity.class, intent);
        return controller.setup().get();
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView click(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        return view;
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void oneTapApprovesTheTicket() throws Exception {
        signIn();
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        Activity activity = open("com.cyvevel.browser", ticket);
        assertNotNull(find(activity.getWindow().getDecorView(), "账号：alice"));
        assertNotNull(find(activity.getWindow().getDecorView(), "小烤鱼浏览器 请求使用当前账号登录，请确认后继续。"));
        click(activity, "一键登录");
        awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("authenticated", AccountStandIn.ticketStatus(ticket));
    }

    @Test
    public void aFailedApprovalShowsWhyAndAllowsARetry() throws Exception {
        signIn();
        // A ticket the backend does not know.
        Activity activity = open("com.cyvevel.browser", "x".repeat(43));
        TextView button = click(activity, "一键登录");
        for (int i = 0; i < 500 && !button.isEnabled() ; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        assertNotNull(find(activity.getWindow().getDecorView(), "登录请求已失效"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unusableRequestsAreCancelledAsUnavailable() throws Exception {
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        // No session.
        assertUnavailable(open("com.cyvevel.browser", ticket));
        signIn();
        assertUnavailable(open("com.example.untrusted", ticket));
        assertUnavailable(open("com.cyvevel.browser", ticket.substring(0, 42)));
    }

    private static void assertUnavailable(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("link_unavailable", false));
    }

    @Test
    public void otherAccountAndBackCancel() throws Exception {
        signIn();
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        for (String label : new String[]{"登录其他账号", "‹  返回"}) {
            Activity activity = open("com.cyvevel.browser", ticket);
            click(activity, label);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
        assertEquals("pending", AccountStandIn.ticketStatus(ticket));
    }
}
