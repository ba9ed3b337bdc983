package com.cyvevel.sync.core;

import android.os.SystemClock;
import android.widget.TextView;

import com.cyvevel.sync.auth.AuthActivity;

/**
 * The register page's "发送验证码" button after a code was sent: disabled, counting the seconds
 * down to deadline (uptime ms) once a second under REGISTER_TOKEN, then usable again.
 */
public final class RegisterCountdown implements Runnable {
    public final AuthActivity activity;
    public final long deadline;
    public final TextView button;

    public RegisterCountdown(AuthActivity activity, long deadline, TextView button) {
        this.activity = activity;
        this.deadline = deadline;
        this.button = button;
    }

    @Override
    public final void run() {
        // The page was left: its button is gone with it.
        if (this.activity.screen != AuthMode.REGISTER) {
            return;
        }
        long left = this.deadline - SystemClock.uptimeMillis();
        if (left <= 0) {
            this.button.setEnabled(true);
            this.button.setAlpha(1.0F);
            this.button.setText(AuthActivity.SEND_CODE);
            return;
        }
        this.button.setEnabled(false);
        this.button.setAlpha(0.55F);
        // Rounded up, so the last second shows 1 and not 0.
        this.button.setText("\u91cd\u65b0\u53d1\u9001 " + (left + 999L) / 1000L + "s");
        this.activity.handler.postAtTime(this, AuthActivity.REGISTER_TOKEN, SystemClock.uptimeMillis() + Math.min(1000L, left));
    }
}
