/*
 * Routes asynchronous results from sign-in and cloud-drive work to one private handler per flow.
 * invoke casts first, second and its argument to suit the handler. Each QR and one-tap handler
 * checks its result twice: once for a non-Failure value, then for an exception. They share state
 * through AuthActivity fields such as screen, qrTicket and pendingTicket, and through the view
 * tagged oww-poll-status, which the QR session handler creates and the QR poll handler later
 * finds. Poll handlers keep rescheduling themselves, through scheduleQrPoll or the activity's
 * handler, until the server reports a terminal status or a non-retryable error.
 */
package com.cyvevel.sync.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.concurrent.CountDownLatch;

/**
 * One callback type serving several flows. The kind field picks the handler and decides how first,
 * second and the argument are cast: 0 latch, 1 QR poll, 2 QR session, 3 one-tap poll, 4 rename of
 * a node, anything else reload after a change.
 */
public final class AuthFlowCallback implements ValueFunction {
  /**
   * Values 0 to 4 select a handler; every other value falls through to the reload handler.
   */
  public final int kind;
  public final Object first;
  public final Object second;

  public AuthFlowCallback(int kind, Object first, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  /**
   * The flag is set before countDown, so a thread returning from await on the latch already sees
   * the success value.
   */
  private final Unit onLatchResult(FlagState state, CountDownLatch latch, ResultValue result) {
    state.value = !(result.value instanceof Failure);
    latch.countDown();
    return Unit.INSTANCE;
  }

  private final Unit onQrPollResult(AuthActivity activity, String ticket, ResultValue result) {
    int warningColor = AuthActivity.ACCENT_WARNING;
    // A result is dropped unless the QR screen is still shown and the ticket matches the one this
    // poll was created for, so a late response for a code that has since been refreshed cannot
    // update or reschedule anything.
    if (activity.screen == AuthMode.QR && Checks.areEqual(activity.qrTicket, ticket)) {
      Object value = result.value;
      if (!(value instanceof Failure)) {
        DevicePollResult pollResult = (DevicePollResult) value;
        String status = pollResult.status;
        // The four terminal statuses end polling and close the ticket. "authenticated" closes the
        // activity. Any other status polls again after the server's interval.
        switch (status) {
          case "expired":
          case "failed":
          case "consumed":
          case "cancelled": {
            // Clearing qrTicket makes the ticket check above fail for any poll still in flight
            // with the old ticket.
            activity.qrTicket = null;
            TextView textView = (TextView) activity.getWindow().getDecorView()
                .findViewWithTag("oww-poll-status");
            if (textView != null) {
              textView.setText("二维码已失效，请刷新。");
              textView.setTextColor(warningColor);
            }
            break;
          }
          case "authenticated": {
            activity.finish();
            break;
          }
          default: {
            activity.scheduleQrPoll(pollResult.pollIntervalSeconds);
            break;
          }
        }
      }
      // On failure, the error text replaces the status label. A retryable ApiException gets the
      // warning colour and another poll in 3 seconds. Any other error gets the error colour, and
      // polling stops because nothing is rescheduled.
      Throwable error = ResultValue.exceptionOf(value);
      if (error != null) {
        ApiException ex;
        if (error instanceof ApiException) {
          ex = (ApiException) error;
        } else {
          ex = null;
        }
        TextView textView = (TextView) activity.getWindow().getDecorView()
            .findViewWithTag("oww-poll-status");
        if (textView != null) {
          textView.setText(AuthActivity.errorMessageOf(error));
          int textColor;
          if (ex != null && ex.retryable) {
            textColor = warningColor;
          } else {
            textColor = AuthActivity.ACCENT_ERROR;
          }
          textView.setTextColor(textColor);
        }
        if (ex != null && ex.retryable) {
          activity.scheduleQrPoll(3);
        }
      }
    }
    return Unit.INSTANCE;
  }

  /**
   * Builds the QR page from a new session, but only if the user is still on the QR screen; any
   * failure is shown in statusText, the label of the page being replaced.
   */
  private final Unit onQrSessionResult(AuthActivity authActivity, TextView statusText, ResultValue result) {
    if (authActivity.screen == AuthMode.QR) {
      Object value = result.value;
      if (!(value instanceof Failure)) {
        QrSession qrSession = (QrSession) value;
        authActivity.screen = AuthMode.QR;
        // Ticket and interval are stored before the first poll is scheduled, so that poll's ticket
        // check matches.
        authActivity.qrTicket = qrSession.ticket;
        int qrIntervalSeconds = authActivity.qrIntervalSeconds = qrSession.intervalSeconds;
        LinearLayout linearLayout = new LinearLayout(authActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView label = new TextView(authActivity);
        label.setText("手机扫描登录");
        label.setTextSize(17.0f);
        int textPrimary = AuthActivity.TEXT_PRIMARY;
        label.setTextColor(textPrimary);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        linearLayout.addView(label, AuthActivity.createParams(authActivity, LinearLayout.LayoutParams.WRAP_CONTENT, 21, 0, 0, 12));
        ImageView imageView = new ImageView(authActivity);
        String url = qrSession.url;
        // The bitmap is 82 dp in pixels, one pixel per matrix cell. The 88 dp view minus 4 dp of
        // padding on each side leaves 80 dp, so FIT_CENTER scales it down slightly.
        int size = authActivity.dp(82);
        Pair[] hints = new Pair[2];
        hints[0] = new Pair(EncodeHintType.MARGIN, 1);
        hints[1] = new Pair(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The QR code is encoded at size by size modules, with a one-module quiet zone and UTF-8 text.
        BitMatrix matrix = Checks.encodeQrCode(url, size, size, MapUtils.mapOf(hints));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < size; ++i) {
          for (int j = 0; j < size; ++j) {
            // Set modules become opaque black and others white.
            bitmap.setPixel(j, i, matrix.get(j, i) ? Color.BLACK : Color.WHITE);
          }
        }
        imageView.setImageBitmap(bitmap);
        imageView.setContentDescription("手机扫码登录二维码");
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(authActivity.dp(4), authActivity.dp(4), authActivity.dp(4), authActivity.dp(4));
        imageView.setBackground(authActivity.createRoundedBackground(8.0f, Color.WHITE));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(authActivity.dp(88),
            authActivity.dp(88));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.addView(imageView, layoutParams);
        linearLayout.addView(authActivity.createLabel("校验码 ".concat(qrSession.code), 13.0f, textPrimary));
        View statusLabel = authActivity.createLabel("等待手机确认授权…", 11.5f, AuthActivity.ACCENT_BLUE);
        // onQrPollResult finds this label by the same tag string; if the two strings differ, poll
        // status updates silently stop.
        statusLabel.setTag("oww-poll-status");
        linearLayout.addView(statusLabel);
        LinearLayout buttonRow = new LinearLayout(authActivity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        View refreshButton = authActivity.createActionButton("刷新", false, new AuthAction(authActivity, 6));
        refreshButton.setContentDescription("刷新二维码");
        // Zero width with weight 1 splits the row evenly between the two buttons, and the 2 dp end
        // and start margins leave a 4 dp gap between them.
        ViewGroup.MarginLayoutParams refreshParams = new LinearLayout.LayoutParams(0, authActivity.dp(30), 1.0f);
        refreshParams.setMarginEnd(authActivity.dp(2));
        refreshButton.setLayoutParams(refreshParams);
        View backButton = authActivity.createActionButton("返回", false, new AuthAction(authActivity, 7));
        backButton.setContentDescription("返回账号页");
        ViewGroup.MarginLayoutParams backParams = new LinearLayout.LayoutParams(0, authActivity.dp(30), 1.0f);
        backParams.setMarginStart(authActivity.dp(2));
        backButton.setLayoutParams(backParams);
        buttonRow.addView(refreshButton);
        buttonRow.addView(backButton);
        buttonRow.setLayoutParams(AuthActivity.createParams(authActivity, authActivity.dp(116), 32, 2, 0, 8));
        linearLayout.addView(buttonRow);
        authActivity.showPage(linearLayout, true);
        // The first poll starts only while the activity is resumed.
        if (authActivity.resumed) {
          authActivity.scheduleQrPoll(qrIntervalSeconds);
        }
      }
      Throwable error = ResultValue.exceptionOf(value);
      if (error != null) {
        statusText.setText(AuthActivity.errorMessageOf(error));
        statusText.setTextColor(AuthActivity.ACCENT_ERROR);
      }
    }
    return Unit.INSTANCE;
  }

  /**
   * Unlike the QR poll, this handler checks neither screen nor ticket. Terminal statuses clear
   * pendingTicket and either return to the account screen or finish.
   */
  private final Unit onOneTapPollResult(AuthActivity activity, ValueHolder pollHolder, ResultValue result) {
    Object value = result.value;
    if (!(value instanceof Failure)) {
      DevicePollResult pollResult = (DevicePollResult) value;
      String status = pollResult.status;
      switch (status) {
        case "expired":
        case "failed":
        case "consumed":
        case "cancelled": {
          activity.pendingTicket = null;
          activity.showAccountScreen("一键登录请求已失效，请选择其他登录方式。");
          break;
        }
        case "authenticated": {
          activity.pendingTicket = null;
          activity.finish();
          break;
        }
        default: {
          Handler handler = activity.handler;
          // The holder carries the poll action, which must already be set; if it is still null, an
          // uninitialized-property error is thrown.
          Object poll = pollHolder.value;
          if (poll == null) {
            Checks.throwUninitializedProperty("poll");
            throw null;
          }
          DispatchTask task = new DispatchTask(1, (ActionCallback) poll);
          long now = SystemClock.uptimeMillis();
          // For example, an interval of 0 or a negative one gives 1000 ms, and 5 gives 5000 ms.
          // Posting under RESUME_TOKEN lets callbacks removed by that token cancel this poll.
          int interval = pollResult.pollIntervalSeconds;
          // Poll again after the server's interval, at least one second
          handler.postAtTime(task, AuthActivity.RESUME_TOKEN, (interval >= 1 ? interval : 1) * 1000L + now);
          break;
        }
      }
    }
    // Any failure abandons one-tap sign-in with no retry: the ticket is cleared and the account
    // screen is shown.
    if (ResultValue.exceptionOf(value) != null) {
      activity.pendingTicket = null;
      activity.showAccountScreen("一键登录暂时不可用，请选择其他登录方式。");
    }
    return Unit.INSTANCE;
  }

  /**
   * The node and new name are fixed when the callback is built; the session arrives as invoke's
   * argument.
   */
  private final Unit renameNode(CloudNode node, String newName, CloudSession session) {
    session.rename(node, newName);
    return Unit.INSTANCE;
  }

  /**
   * invoke's argument is ignored here; only the captured activity and provider matter.
   */
  private final Unit reloadAfterChange(CloudDriveActivity activity, CloudProvider provider) {
    // The file list reloads only while the drive is still the current one; otherwise the page
    // closes.
    if (activity.currentProvider == provider) {
      activity.loadFiles();
    } else {
      activity.popPage();
    }
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object o) {
    // The casts are unchecked; a kind paired with the wrong objects throws ClassCastException.
    switch (this.kind) {
      case 0: {
        return this.onLatchResult((FlagState) this.first, (CountDownLatch) this.second, (ResultValue) o);
      }
      case 1: {
        return this.onQrPollResult((AuthActivity) this.first, (String) this.second, (ResultValue) o);
      }
      case 2: {
        return this.onQrSessionResult((AuthActivity) this.first, (TextView) this.second, (ResultValue) o);
      }
      case 3: {
        return this.onOneTapPollResult((AuthActivity) this.first, (ValueHolder) this.second, (ResultValue) o);
      }
      case 4: {
        return this.renameNode((CloudNode) this.first, (String) this.second, (CloudSession) o);
      }
      default: {
        return this.reloadAfterChange((CloudDriveActivity) this.first, (CloudProvider) this.second);
      }
    }
  }
}
