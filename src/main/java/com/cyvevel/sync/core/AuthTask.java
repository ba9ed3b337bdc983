/*
 * Runnable whose type picks one of two actions on an AuthActivity. Type 0 offers a login ticket to
 * the ".account" content providers of sibling packages, then posts the result to the UI thread as
 * a DispatchTask2. Any other type dispatches ActionTask 4 through the activity's SessionClient
 * with an AuthFlowCallback, but only while the activity still shows the QR screen for that same
 * ticket. Type 0 makes cross-process provider calls and hands its outcome back through
 * runOnUiThread.
 */
package com.cyvevel.sync.core;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import com.cyvevel.sync.auth.AuthActivity;

import java.util.List;

public final class AuthTask implements Runnable {
  public final int type;
  public final AuthActivity activity;
  public final String ticket;

  public AuthTask(AuthActivity activity, String ticket, int type) {
    this.type = type;
    this.activity = activity;
    this.ticket = ticket;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0: {
        // Mutable holder that carries the loop's outcome to the UI-thread task; it stays false
        // when no provider accepts.
        FlagState accepted = new FlagState();
        // Offer the ticket to the account providers of the sibling apps until one accepts it.
        for (String owner : (List<String>) ListUtils.asList(new String[]{"com.cyvevel.doudizhu", "com.cyvevel.browser",
                "com.cyvevel.sync", "com.cyvevel.timetable", "com.cyvevel.hideapp",
                "com.cyvevel.oww.star"})) {
          // The app's own package is skipped, so it never offers the ticket to itself.
          if (Checks.areEqual(owner, activity.getPackageName())) {
            continue;
          }
          // Only a provider whose app is signed like this one is offered the ticket.
          ProviderInfo provider = activity.getPackageManager().resolveContentProvider(owner + ".account", 0);
          if (provider == null || activity.getPackageManager().checkSignatures(activity.getPackageName(), provider.packageName) != PackageManager.SIGNATURE_MATCH) {
            continue;
          }
          try {
            Bundle request = new Bundle();
            request.putString("ticket", ticket);
            // Calls method "link" with the caller's package name as the argument. A provider
            // accepts by returning a Bundle whose "accepted" is true. Any exception from one
            // provider is swallowed, so the next provider is still tried.
            Bundle response = activity.getContentResolver().call(Uri.parse("content://" + owner + ".account"),
                    "link", activity.getPackageName(), request);
            if (response != null && response.getBoolean("accepted")) {
              accepted.value = true;
              break;
            }
          } catch (Exception ignored) {
          }
        }
        activity.runOnUiThread(new DispatchTask2(activity, ticket, accepted, 0));
        break;
      }
      default:
        // A stale ticket, a paused activity or a different screen means nothing is dispatched,
        // because the QR being shown has moved on.
        if (activity.resumed && activity.screen == AuthMode.QR
                && Checks.areEqual(activity.qrTicket, ticket)) {
          SessionClient repository = activity.repository;
          if (repository == null) {
            // throwUninitializedProperty is expected to throw; throw null ends the branch either
            // way, so repository is non-null below.
            Checks.throwUninitializedProperty("repository");
            throw null;
          }
          AuthFlowCallback callback = new AuthFlowCallback(1, activity, ticket);
          ticket.getClass();
          repository.dispatch(
                  new ActionTask(4, repository, ticket)
                  , callback
          );
        }
    }
  }
}
