/*
 * Handles the result of a session status check on the auth screen, then decides whether to
 * schedule the next one. A success carries a Pair whose second element is the app status. A
 * disabled or blocked status raises the blocked dialog; otherwise the account screen is refreshed,
 * but only when announce is set and the home screen is showing. Failures are sorted into three
 * cases: errors that map to a status, a replaced session, and everything else. Last, while the
 * activity is resumed, ready and signed in, the next check is posted five minutes out; otherwise
 * the refreshing flag is cleared.
 */
package com.cyvevel.sync.core;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;

import com.cyvevel.sync.auth.AuthActivity;

public final class SessionCheckCallback implements ValueFunction {
  public final AuthActivity activity;
  public final boolean announce;

  public SessionCheckCallback(AuthActivity authActivity, boolean announce) {
    super();
    this.activity = authActivity;
    this.announce = announce;
  }

  @Override
  public final Object invoke(Object o) {
    final ResultValue result = (ResultValue) o;
    final Object obj = result.value;
    final AuthActivity a = this.activity;

    if (!(obj instanceof Failure)) {
      final AppStatus status = Checks.normalizeStatus((AppStatus) ((Pair) obj).second);
      if (status.enabled && !status.blocked) {
        if (this.announce && a.screen == AuthMode.HOME) {
          a.showAccountScreen("\u767b\u5f55\u72b6\u6001\u6709\u6548\uff0c\u8d26\u53f7\u8d44\u6599\u5df2\u5237\u65b0\u3002");
        }
      } else {
        a.showBlockedDialog(status);
      }
    }
    final Throwable exceptionOf = ResultValue.exceptionOf(obj);
    if (exceptionOf != null) {
      ApiException ex;
      if (exceptionOf instanceof ApiException) {
        ex = (ApiException) exceptionOf;
      } else {
        ex = null;
      }
      AppStatus blockedStatus = Checks.statusFromError(exceptionOf);
      if (blockedStatus != null) {
        a.showBlockedDialog(blockedStatus);
      } else if (Checks.areEqual(ex != null ? ex.tag : null, "session_replaced")) {
        // The dialog is built only while the activity is alive, because showing one on a closing
        // window fails.
        if (!a.isFinishing() && !a.isDestroyed()) {
          SessionClient repository = a.repository;
          if (repository == null) {
            Checks.throwUninitializedProperty("repository");
            throw null;
          }
          ((SessionStore) repository.store).clearSession();
          new AlertDialog.Builder(a)
            .setTitle("账号已在另一台设备登录")
            .setMessage("本设备已自动退出。平台明确禁止共享账号；如非本人操作，请重新登录并检查账号安全。不同 ACME 应用不受影响。")
            .setCancelable(false)
            .setPositiveButton("一键登录", new DialogButtonListener(a, 2))
            .setNegativeButton("稍后", new DialogButtonListener(a, 3))
            .show();
        }
      } else {
        SessionClient repository = a.repository;
        if (repository == null) {
          Checks.throwUninitializedProperty("repository");
          throw null;
        }
        // The error message is shown only when no session is stored, so a transient error while
        // signed in stays silent.
        if (((SessionStore) repository.store).currentSession() == null) {
          a.showAccountScreen(AuthActivity.errorMessageOf(exceptionOf));
        }
      }
    }
    boolean resumed = a.resumed;
    Handler handler = a.handler;
    if (resumed && a.ready) {
      SessionClient repository = a.repository;
      if (repository == null) {
        Checks.throwUninitializedProperty("repository");
        throw null;
      }
      if (((SessionStore) repository.store).currentSession() != null) {
        Object token = AuthActivity.STATUS_TOKEN;
        // Earlier pending checks are removed first, so only one remains queued; 300000 ms is five
        // minutes.
        handler.removeCallbacksAndMessages(token);
        handler.postAtTime(new ScheduledRunnable(a, 1), token, SystemClock.uptimeMillis() + 300000L);
      } else {
        // refreshing stays true only while another check is queued.
        a.refreshing = false;
      }
    } else {
      a.refreshing = false;
    }

    return UnitValue.INSTANCE;
  }
}
