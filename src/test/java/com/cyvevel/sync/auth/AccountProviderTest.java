/*
 * Tests AccountProvider's "identity" and "link" calls as other packages make them. setUp re-signs
 * this app with a fixed signature and installs a package signed the same and one signed
 * differently, each with its own uid. It then creates the provider and keeps its IContentProvider,
 * so every call passes through the transport with an attribution source. The call helper runs each
 * request on a worker thread with the caller's uid set in ShadowBinder, while the test thread
 * keeps idling the main looper until the worker ends. tearDown resets that binder state.
 */
package com.cyvevel.sync.auth;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.idle;
import static com.cyvevel.sync.TestScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.cyvevel.sync.stubs.AccountStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Sibling apps call this app's account provider across processes: each call here goes through the
 * provider's binder transport with the caller's package and uid, on a thread of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {
    /**
     * Only equality between packages' signatures matters to the checks, not the byte values
     * themselves.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3, 4});
    private Context context;
    private IContentProvider provider;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        context = RuntimeEnvironment.getApplication();
        // The app's own package info is re-installed with OURS, so signature comparisons against
        // this app have a value to compare.
        PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        self.signatures = new Signature[]{OURS};
        shadowOf(context.getPackageManager()).installPackage(self);
        install("com.cyvevel.browser", 10071, OURS);
        install("com.example.other", 10072, new Signature(new byte[]{9, 9, 9}));
        // Registered under the same authority the call helper passes, so calls reach this
        // provider.
        provider = Robolectric.setupContentProvider(AccountProvider.class, "com.cyvevel.sync.account").getIContentProvider();
    }

    @After
    public void tearDown() {
        // Clears the calling uid set during calls, so later tests start from the default.
        ShadowBinder.reset();
    }

    private void install(String packageName, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[]{signature};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Calls the provider as caller would, from another thread, while the main looper runs. */
    private Bundle call(String caller, String method, String target, Bundle extras) throws Exception {
        // The uid comes from the package installed in setUp, for example 10071 for the browser
        // package; an uninstalled caller fails here.
        int uid = context.getPackageManager().getPackageUid(caller, 0);
        AtomicReference<Object> outcome = new AtomicReference<>();
        Thread binder = new Thread(() -> {
            // Set on the worker before the call, so the provider sees the caller's uid while it
            // runs.
            ShadowBinder.setCallingUid(uid);
            try {
                outcome.set(provider.call(new AttributionSource.Builder(uid).setPackageName(caller).build(), "com.cyvevel.sync.account", method, target, extras));
            } catch (Throwable e) {
                outcome.set(e);
            }
        });
        binder.start();
        // The looper is idled between 10 ms joins, so main-thread work the provider waits on can
        // run while the worker is blocked.
        while (binder.isAlive()) {
            idle();
            binder.join(10);
        }
        if (outcome.get() instanceof Exception) {
            throw (Exception) outcome.get();
        }
        return (Bundle) outcome.get();
    }

    @Test
    public void identityIsTheSignedInUser() throws Exception {
        // With no session the provider answers with an empty bundle.
        assertTrue(call("com.cyvevel.browser", "identity", null, null).isEmpty());
        signIn(context, "alice", "secret1");
        // The user comes back as a JSON string under "user", parsed here to check the stored
        // fields.
        JSONObject user = new JSONObject(call("com.cyvevel.browser", "identity", null, null).getString("user"));
        assertEquals("alice", user.getString("nickname"));
        assertEquals("alice@example.com", user.getString("email"));
    }

    @Test
    public void linkApprovesTheCallersTicket() throws Exception {
        signIn(context, "alice", "secret1");
        String ticket = AccountStandIn.newTicket("com.cyvevel.browser");
        Bundle extras = new Bundle();
        extras.putString("ticket", ticket);
        // Caller, target and the ticket's app all match, so the ticket is approved.
        assertTrue(call("com.cyvevel.browser", "link", "com.cyvevel.browser", extras).getBoolean("accepted"));
        assertEquals("authenticated", AccountStandIn.ticketStatus(ticket));
    }

    @Test
    public void linkIsRefusedToOtherSignaturesAndOtherTargets() throws Exception {
        signIn(context, "alice", "secret1");
        Bundle extras = new Bundle();
        extras.putString("ticket", AccountStandIn.newTicket("com.cyvevel.browser"));
        try {
            // The caller's signature differs from this app's, and the refusal carries the
            // "Signature mismatch" message.
            call("com.example.other", "link", "com.example.other", extras);
            fail("a caller signed otherwise got through");
        } catch (SecurityException e) {
            assertEquals("Signature mismatch", e.getMessage());
        }
        try {
            // This caller's signature matches, but the target differs from the caller, which
            // yields "Target mismatch".
            call("com.cyvevel.browser", "link", "com.cyvevel.store", extras);
            fail("a ticket for another app was approved");
        } catch (SecurityException e) {
            assertEquals("Target mismatch", e.getMessage());
        }
        // Shows the browser package really is signed alike, so the second refusal came from the
        // target check.
        assertEquals(PackageManager.SIGNATURE_MATCH, context.getPackageManager().checkSignatures(context.getPackageName(), "com.cyvevel.browser"));
        // Neither refused call approved the ticket.
        assertEquals("pending", AccountStandIn.ticketStatus(extras.getString("ticket")));
    }
}
