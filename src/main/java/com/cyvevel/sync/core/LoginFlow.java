/*
 * Holds at most one pending login. startLogin saves the success and failure callbacks and
 * dispatches a session action whose result goes to AccountCallback. resumeLogin retries a
 * requested login and passes the login state to the update-check scheduler. destroy stops the
 * scheduler and the client and blocks further logins.
 */
package com.cyvevel.sync.core;

import android.app.Activity;

/**
 * Drives one login at a time through client and reports the result to the callbacks saved in
 * loginCallback.
 */
public final class LoginFlow {
  public final Activity activity;
  public final SessionClient client;
  public final UpdateCheckScheduler updateChecks;

  public boolean loggedIn;
  public boolean loginRequested;
  public Pair loginCallback;
  public boolean destroyed;

  public LoginFlow(Activity activity) {
    this.activity = activity;
    client = new SessionClient(activity, 0);
    updateChecks = new UpdateCheckScheduler(activity);
  }

  public void startLogin(
      ActionCallback onSuccess, ValueFunction onFailure) {
    // A second call while a login is pending, or any call after destroy, is dropped without
    // invoking either callback.
    if (loginCallback != null || destroyed) return;
    loginCallback = new Pair(onSuccess, onFailure);
    client.dispatch(
        new SessionAction(client, 0),
        new AccountCallback(this, 0));
  }

  public void onLoginFailed(String message) {
    loggedIn = false;
    ValueFunction onFailure = loginCallback != null ? (ValueFunction) loginCallback.second : null;
    // The saved callbacks are cleared before the failure handler runs, so the handler may start a
    // new login.
    loginCallback = null;
    if (onFailure != null) {
      onFailure.invoke(message);
    }
  }

  public void resumeLogin() {
    if (loginRequested) {
      loginRequested = false;
      if (((SessionStore) client.store).currentSession() != null) {
        client.dispatch(
            new SessionAction(client, 0),
            new AccountCallback(this, 0));
      } else {
        onLoginFailed("尚未登录，会员功能需登录");
      }
    }
    updateChecks.onVisibilityChanged(loggedIn);
  }

  public void destroy() {
    destroyed = true;
    loginCallback = null;
    updateChecks.running = false;
    updateChecks.mainHandler.removeCallbacksAndMessages(null);
    updateChecks.executor.shutdownNow();
    client.shutdown();
  }
}
