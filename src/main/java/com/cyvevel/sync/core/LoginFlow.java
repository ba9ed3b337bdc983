package com.cyvevel.sync.core;

import android.app.Activity;

/**
 * Drives one login at a time through taskRunner and reports the result to the callbacks saved in
 * loginCallback.
 */
public final class LoginFlow {
  public final Activity activity;
  public final SessionClient taskRunner;
  public final AutoSyncController backgroundHandler;

  public boolean loggedIn;
  public boolean loginRequested;
  public Pair loginCallback;
  public boolean destroyed;

  public LoginFlow(Activity activity) {
    this.activity = activity;
    taskRunner = new SessionClient(activity, 0);
    backgroundHandler = new AutoSyncController(activity);
  }

  public void startLogin(
      ActionCallback onSuccess, Callback2 onFailure) {
    // A second start while one is pending, or any start after destroy, is dropped and the first
    // caller's callbacks stay in place.
    if (loginCallback != null || destroyed) return;
    loginCallback = new Pair(onSuccess, onFailure);
    taskRunner.dispatch(
        new SessionAction(taskRunner, 0),
        new AccountCallback(this, 0));
  }

  public void onLoginFailed(String message) {
    loggedIn = false;
    Callback2 callback2 = loginCallback != null ? (Callback2) loginCallback.second : null;
    // Cleared before the callback runs, so the callback may start a new login.
    loginCallback = null;
    if (callback2 != null) {
      callback2.invoke(message);
    }
  }

  public void resumeLogin() {
    if (loginRequested) {
      loginRequested = false;
      if (((SessionStore) taskRunner.store).currentSession() != null) {
        taskRunner.dispatch(
            new SessionAction(taskRunner, 0),
            new AccountCallback(this, 0));
      } else {
        onLoginFailed("尚未登录，会员功能需登录");
      }
    }
    // Runs on every resume, whether or not a login was requested.
    backgroundHandler.onVisibilityChanged(loggedIn);
  }

  public void destroy() {
    destroyed = true;
    loginCallback = null;
    backgroundHandler.running = false;
    backgroundHandler.mainHandler.removeCallbacksAndMessages(null);
    backgroundHandler.executor.shutdownNow();
    taskRunner.shutdown();
  }
}
