/*
 * Exercises SessionClient against AccountStandIn: password sign-in, email registration,
 * refresh-token rotation, session checks, app status, link and QR tickets, sign-out and membership
 * answers. Work runs either through invoke() on the test thread or through dispatch, whose
 * callback is awaited on the main thread. Every test inspects the SessionStore the client owns to
 * see what it kept or cleared.
 */
package com.cyvevel.sync.core;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.awaitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.cyvevel.sync.stubs.AccountStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account client against the account stand-in: sign-in, sessions, tickets, membership. */
@RunWith(RobolectricTestRunner.class)
public class AccountClientTest {
    private Context context;
    private SessionClient client;
    private SessionStore store;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        context = RuntimeEnvironment.getApplication();
        client = new SessionClient(context, 0);
        // The client's own store, so tests see exactly what the client saved or cleared.
        store = (SessionStore) client.store;
    }

    @After
    public void tearDown() {
        client.shutdown();
    }

    private AccountSession signIn() {
        // invoke() runs the sign-in on the calling thread, skipping dispatch; mode 0 with user
        // name and password returns the AccountSession.
        return (AccountSession) new RepositoryTask(client, "alice", "secret1", 0).invoke();
    }

    /** Runs the action through dispatch and returns what reached the callback on the main thread. */
    private Object dispatched(ActionCallback action) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The callback's ResultValue carries either the result or a Failure; a null result never
        // sets outcome, so awaitIdle would give up with no result.
        client.dispatch(action, value -> {
            outcome.set(((ResultValue) value).value);
            return Unit.INSTANCE;
        });
        awaitIdle("no result", () -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void passwordSignInKeepsTheSessionEncrypted() throws Exception {
        // Signing in by email returns the account's session, and a fresh SessionStore reads the
        // same session back.
        AccountSession session = (AccountSession) dispatched(new RepositoryTask(client, "alice@example.com", "secret1", 0));
        assertEquals("alice", session.user.nickname);
        assertEquals(session, new SessionStore(context).currentSession());
        // The raw stored preference must contain neither the access token nor the nickname, so the
        // session is not kept as plain text.
        String stored = context.getSharedPreferences("account_session", Context.MODE_PRIVATE).getString("session", "");
        assertFalse(stored.contains(session.accessToken));
        assertFalse(stored.contains("alice"));

        // A wrong password arrives as a Failure whose cause is an ApiException tagged
        // invalid_credentials, with a user-facing message.
        Throwable wrong = ((Failure) dispatched(new RepositoryTask(client, "alice", "nope", 0))).cause;
        assertEquals("invalid_credentials", ((ApiException) wrong).tag);
        assertEquals("账号或密码错误", wrong.getMessage());
    }

    @Test
    public void registersWithTheMailedCode() throws Exception {
        // Mode 1 with an email and no password mails a code and reports the address masked; the
        // code is read back from AccountStandIn and sent with the registration.
        EmailRegistrationResult sent = (EmailRegistrationResult) new RepositoryTask(client, "bob@example.com", null, 1).invoke();
        assertEquals("b***@example.com", sent.maskedEmail);
        String code = AccountStandIn.emailCode("bob@example.com");
        // parseSession stores the registered session, so the store's current session matches its
        // id and email.
        AccountSession session = client.parseSession(((AttestationHelper) client.api).request(3, new JSONObject().put("username", "bob").put("password", "secret2").put("password_confirm", "secret2").put("email", "bob@example.com").put("email_code", code)), "", null);
        assertEquals("bob@example.com", store.currentSession().user.email);
        assertEquals(session.sessionId, store.currentSession().sessionId);
    }

    @Test
    public void refreshRotatesAndAReusedRefreshTokenEndsTheSession() throws Exception {
        AccountSession first = signIn();
        // Refreshing rotates the refresh token but keeps the session id, and the new session
        // replaces the stored one.
        AccountSession second = client.refreshSession(first);
        assertNotEquals(first.refreshToken, second.refreshToken);
        assertEquals(first.sessionId, second.sessionId);
        assertEquals(second, store.currentSession());
        // A caller still holding the old session gets the current one without another request.
        assertEquals(second, client.refreshSession(first));

        // Replaying the rotated-out token is refused and the stored session goes.
        try {
            ((AttestationHelper) client.api).request(7, new JSONObject().put("refresh_token", first.refreshToken));
            fail("reused refresh token accepted");
        } catch (ApiException e) {
            // The rotated-out token is refused with refresh_reused, and handing that error to
            // notifyIfSessionInvalid clears the stored session.
            assertEquals("refresh_reused", e.tag);
            client.notifyIfSessionInvalid(e, second);
        }
        assertNull(store.currentSession());
    }

    @Test
    public void sessionCheckRefreshesAnExpiredAccessTokenOnce() throws Exception {
        AccountSession session = signIn();
        // With the access token expired, the session check must refresh it and still return the
        // account info and an enabled AppStatus; the changed stored token shows the refresh
        // happened.
        AccountStandIn.expireAccessTokens();
        Pair checked = (Pair) dispatched(new SessionAction(client, 1));
        assertEquals("alice", ((AccountInfo) checked.first).nickname);
        assertTrue(((AppStatus) checked.second).enabled);
        assertNotEquals(session.accessToken, store.currentSession().accessToken);
    }

    @Test
    public void aSessionReplacedElsewhereIsCleared() throws Exception {
        signIn();
        // Once the account signs in elsewhere, the next check fails with session_replaced and the
        // stored session is cleared.
        AccountStandIn.signInElsewhere("alice");
        Throwable error = ((Failure) dispatched(new SessionAction(client, 1))).cause;
        assertEquals("session_replaced", ((ApiException) error).tag);
        assertNull(store.currentSession());
    }

    @Test
    public void blockedAppStatus() throws Exception {
        // Before any change, and with nobody signed in, SessionAction mode 0 reports the app
        // enabled.
        assertTrue(Checks.normalizeStatus((AppStatus) new SessionAction(client, 0).invoke()).enabled);
        // Once the app is marked disabled, the status carries its message and other requests fail
        // with that status attached; an ApiException without one gives null from statusFromError.
        AccountStandIn.setAppStatus(true, true, "应用已停用");
        AppStatus status = Checks.normalizeStatus((AppStatus) dispatched(new SessionAction(client, 0)));
        assertFalse(status.enabled);
        assertEquals("应用已停用", status.message);
        // Other requests are refused with the status attached.
        Throwable refused = ((Failure) dispatched(new RepositoryTask(client, "alice", "secret1", 0))).cause;
        assertEquals("应用已停用", Checks.statusFromError(refused).message);
        assertNull(Checks.statusFromError(new ApiException("x", "y", false, null, null, 48)));
    }

    @Test
    public void linkApprovalSignsInTheSiblingsTicket() throws Exception {
        signIn();
        // The sibling app asked for a ticket of its own.
        String ticket = ((AttestationHelper) client.api).postRaw(4, new JSONObject().put("app_id", "com.cyvevel.browser")).getString("ticket");
        Throwable mismatch = ((Failure) dispatched(new RepositoryTask(client, "com.cyvevel.store", ticket, 2))).cause;
        assertEquals("target_mismatch", ((ApiException) mismatch).tag);
        assertEquals(Unit.INSTANCE, dispatched(new RepositoryTask(client, "com.cyvevel.browser", ticket, 2)));
        JSONObject poll = ((AttestationHelper) client.api).postRaw(5, new JSONObject().put("ticket", ticket));
        assertEquals("authenticated", poll.getString("status"));
        assertEquals("alice", poll.getJSONObject("user").getString("nickname"));
    }

    @Test
    public void qrTicketFromThisApp() throws Exception {
        // A QR ticket from this app is 43 characters long, appears in its URL, is polled every 2
        // seconds and stays pending until approved.
        QrSession qr = (QrSession) dispatched(new SessionAction(client, 2));
        assertEquals(43, qr.ticket.length());
        assertTrue(qr.url.contains(qr.ticket));
        assertEquals(2, qr.intervalSeconds);
        assertEquals("pending", ((AttestationHelper) client.api).postRaw(5, new JSONObject().put("ticket", qr.ticket)).getString("status"));
    }

    @Test
    public void signOutClearsTheSessionEvenWhenTheBackendIsDown() throws Exception {
        AccountSession session = signIn();
        // Sign-out ends the session both in the store and on the server, which then reports no
        // live sessions for the account.
        assertEquals(Unit.INSTANCE, signOut(session));
        assertNull(store.currentSession());
        assertEquals(0, AccountStandIn.liveSessions("alice"));

        session = signIn();
        // With the account host unregistered the sign-out request fails and returns a Failure, yet
        // the stored session is still cleared; finally starts AccountStandIn again for later
        // tests.
        com.cyvevel.sync.stubs.StubHttpsServer.unregister(AccountStandIn.HOST);
        try {
            assertTrue(signOut(session) instanceof Failure);
        } finally {
            AccountStandIn.start();
        }
        assertNull(store.currentSession());
    }

    private Object signOut(AccountSession session) throws InterruptedException {
        AtomicReference<Object> outcome = new AtomicReference<>();
        ((java.util.concurrent.ExecutorService) client.dispatcher).execute(new DispatchTask2(client, session, (ValueFunction) value -> {
            outcome.set(((ResultValue) value).value);
            return Unit.INSTANCE;
        }, 2));
        awaitIdle("no result", () -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void membershipIsNotAMemberUnlessSet() throws Exception {
        // A separate client over a ContextWrapper, shut down in finally so it does not outlive the
        // test.
        SessionClient membership = new SessionClient(new ContextWrapper(context));
        try {
            // Before sign-in the membership query fails with login_required; after it, the account
            // is neither a member nor entitled to cloud.
            assertEquals("login_required", membershipAnswer(membership, 10).tag);
            signIn();
            JSONObject answer = membershipAnswer(membership, 10).json;
            assertFalse(answer.getBoolean("membership"));
            assertFalse(answer.getJSONObject("features").getBoolean("cloud"));
            AccountStandIn.setMember("alice", true);
            // With membership granted and the access token expired, query 13 still answers and
            // lists the screenshot feature as on.
            AccountStandIn.expireAccessTokens();
            assertTrue(membershipAnswer(membership, 13).json.getJSONObject("features").getBoolean("screenshot"));
        } finally {
            membership.shutdown();
        }
    }

    /**
     * Holds either the JSON answer or the error tag, whichever the callback received.
     */
    private static final class Answer {
        JSONObject json;
        String tag;
    }

    private static Answer membershipAnswer(SessionClient membership, int type) throws InterruptedException {
        AtomicReference<Answer> outcome = new AtomicReference<>();
        // submit reports through a callback taking JSON and error rather than ResultValue; an
        // Answer is set even on error, so the wait ends either way.
        SessionClient.submit(membership, type, null, null, (json, error) -> {
            Answer answer = new Answer();
            answer.json = json;
            answer.tag = error != null ? error.tag : null;
            outcome.set(answer);
        }, 6);
        awaitIdle("no answer", () -> outcome.get() != null);
        return outcome.get();
    }
}
