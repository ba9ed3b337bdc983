/*
 * Collects one-value callbacks from several screens; kind picks the screen and target carries the
 * object the callback acts on. Kinds 1, 6 and 14 unwrap a ResultValue and branch on success or
 * failure. Kind 3 receives a CloudSession, and kind 8 hands its value to the UI thread. Unknown
 * kinds do nothing and return Unit.
 */
package com.cyvevel.sync.core;

import android.app.Activity;
import android.view.View;

import com.cyvevel.sync.SyncNoteEditorActivity;
import com.cyvevel.sync.auth.AccountLinkActivity;

/** Small callbacks of several screens that take one value, selected by kind. */
public final class CallbackDispatcher implements ValueFunction {
    public final int kind;
    /**
     * Cast by kind: AccountLinkActivity for 1, DispatchTask for 6, CloudNode for 3,
     * SyncNoteEditorActivity for 8 and AccountSettingsSync for 14.
     */
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 1: {
                // AccountLinkActivity: an approved ticket returns RESULT_OK; a failure shows why and
                // lets the user try again.
                AccountLinkActivity activity = (AccountLinkActivity) target;
                Throwable error = ResultValue.exceptionOf(((ResultValue) value).value);
                // An activity that is already finishing or destroyed is left alone; neither its
                // result nor its views would be seen.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return Unit.INSTANCE;
                }
                if (error == null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    // The error's own message is shown when it has one, otherwise a fixed text;
                    // the button gets its label back and is usable again.
                    activity.errorView.setText(error.getMessage() != null ? error.getMessage() : "授权失败，请重试。");
                    activity.errorView.setVisibility(View.VISIBLE);
                    activity.loginButton.setEnabled(true);
                    activity.loginButton.setAlpha(1.0F);
                    activity.loginButton.setText("一键登录");
                }
                return Unit.INSTANCE;
            }
            case 6: {
                // MainActivity's auto-login: a ticket a sibling app approved signs in and the callback
                // runs; otherwise the next resume may try again.
                Object poll = ((ResultValue) value).value;
                // Only a successful poll that carries a session counts; a Failure and a null
                // session both take the else branch.
                if (!(poll instanceof Failure) && ((DevicePollResult) poll).session != null) {
                    ((DispatchTask) target).run();
                } else {
                    ViewUtils.autoLoginStarted = false;
                }
                return Unit.INSTANCE;
            }
            case 3: {
                // CloudDriveActivity: move the node to the drive's recycle bin.
                ((CloudSession) value).moveToRecycleBin((CloudNode) target);
                return Unit.INSTANCE;
            }
            case 8: {
                // SyncNoteEditorActivity: the save's answer is shown on the UI thread (TaskDispatcher 25).
                SyncNoteEditorActivity activity = (SyncNoteEditorActivity) target;
                // The value is passed on unchanged for TaskDispatcher to handle on the UI thread.
                activity.runOnUiThread(new TaskDispatcher(25, value, activity));
                return Unit.INSTANCE;
            }
            case 14: {
                // AccountSettingsSync (DispatchTask 14): the settings the account keeps are applied.
                // The first answer for an account is followed by a run that sends this app's
                // settings, so what the account did not keep yet goes up. A failed run changes
                // nothing; the next change or start runs again.
                AccountSettingsSync sync = (AccountSettingsSync) target;
                Object answer = ((ResultValue) value).value;
                // A failed answer returns before any setting or preference is touched.
                if (ResultValue.exceptionOf(answer) != null) {
                    return Unit.INSTANCE;
                }
                org.json.JSONObject kept = ((org.json.JSONObject) answer).optJSONObject("settings");
                // An answer without a settings object is applied as an empty object, not skipped.
                sync.applyAccountSettings(kept != null ? kept : new org.json.JSONObject());
                // The owner is the signed-in user's id; without a session, owner is null and no
                // upload is scheduled.
                AccountSession session = ((SessionStore) ((SessionClient) sync.localStore.client).store).currentSession();
                String owner = session != null ? String.valueOf(session.user.id) : null;
                // An upload is scheduled when a session exists and either none is pending or the
                // stored owner differs. For example, with an upload pending and owner 42 stored,
                // user 42 skips, while user 43 stores 43 and schedules one.
                if (owner != null && (!sync.pendingUpload || !owner.equals(sync.syncPrefs.getString("owner", null)))) {
                    sync.syncPrefs.edit().putString("owner", owner).apply();
                    sync.pendingUpload = true;
                    sync.scheduleUpload(0L);
                }
                return Unit.INSTANCE;
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
