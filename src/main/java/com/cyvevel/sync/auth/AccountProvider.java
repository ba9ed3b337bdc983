/*
 * Answers cross-app requests through ContentProvider.call, only from packages signed with the same
 * certificate as this app; the table methods return null or zero. The "identity" method returns
 * the signed-in user's description. The "link" method dispatches the caller's ticket through the
 * session client and blocks until a callback reports acceptance or 25 seconds pass. Each call
 * makes its own session client and shuts it down before returning, and any throwable is rethrown
 * unchanged to the caller.
 */
package com.cyvevel.sync.auth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.cyvevel.sync.core.AccountSession;
import com.cyvevel.sync.core.AuthFlowCallback;
import com.cyvevel.sync.core.Checks;
import com.cyvevel.sync.core.FlagState;
import com.cyvevel.sync.core.RepositoryTask;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SessionStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AccountProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String target, Bundle extras) {
    try {
    Context context = getContext();
    // Each of these checks throws SecurityException, which the outer catch rethrows unchanged.
    if (context == null) throw new SecurityException("No context");
    String caller = getCallingPackage();
    if (caller == null) throw new SecurityException("No caller");
    // The caller must match this app's signature; this is checked before any session is read.
    if (context.getPackageManager().checkSignatures(context.getPackageName(), caller)
        != PackageManager.SIGNATURE_MATCH) {
      throw new SecurityException("Signature mismatch");
    }
    SessionClient repository = new SessionClient(context, 0);
    try {
      AccountSession session = ((SessionStore) repository.store).currentSession();
      // With no session, every method, known or not, gets an empty Bundle, because this test comes
      // before the method name is checked.
      if (session == null) return new Bundle();
      if (method.equals("identity")) {
        Bundle result = new Bundle();
        result.putString("user", session.user.describe().toString());
        return result;
      }
        // Any method other than identity or link, and a link whose target differs from the caller,
        // ends here.
        if (!method.equals("link") || !Checks.areEqual(target, caller)) {
            throw new SecurityException("Target mismatch");
        }
        // Null extras or a missing ticket end with an empty Bundle.
        if (extras != null) {
            String ticket = extras.getString("ticket");
            if (ticket != null) {
        CountDownLatch latch = new CountDownLatch(1);
        FlagState accepted = new FlagState();
        // One fixed caller package is dispatched under a different package id; every other caller
        // uses its own name.
        String targetId = caller.equals("com.cyvevel.oww.star") ? "com.cyvevel.oww.aichat" : caller;
        AuthFlowCallback callback = new AuthFlowCallback(0, accepted, latch);
        repository.dispatch(new RepositoryTask(repository, targetId, ticket, 2), callback);
        // The await result is ignored, so after a timeout the reply carries accepted.value as it
        // stands, whether or not the callback has counted down.
        latch.await(25, TimeUnit.SECONDS);
        Bundle result = new Bundle();
        result.putBoolean("accepted", accepted.value);
        return result;
      }
    }
      return new Bundle();
    } finally {
      // Runs on every path after the client is built, including returns and throws.
      repository.shutdown();
    }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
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

  // Rethrows checked exceptions (such as InterruptedException) unchanged
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
