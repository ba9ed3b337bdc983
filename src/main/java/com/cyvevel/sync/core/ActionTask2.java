/*
 * Deferred UI actions packed as ActionCallback objects: the constructor stores a target and two
 * arguments, and invoke casts them according to mode. The modes open a file with a chosen app,
 * start a cloud transfer job, submit trimmed text input, dispatch an authentication request, start
 * an account-link approval, and by default ask for confirmation before a file move or copy in
 * MainActivity. Risky calls are wrapped so a thrown exception becomes a Failure and is shown as
 * status text instead of escaping. Each mode returns Unit.INSTANCE, unless a required property is
 * still uninitialized and Checks.throwUninitializedProperty is called.
 */
package com.cyvevel.sync.core;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;
import com.cyvevel.sync.auth.AccountLinkActivity;
import com.cyvevel.sync.auth.AuthActivity;
import com.cyvevel.sync.cloud.CloudDriveActivity;
import com.cyvevel.sync.cloud.CloudTransferService;
import com.cyvevel.sync.cloud.CloudUiActivity;

import java.io.File;

import org.json.JSONObject;

public final class ActionTask2 implements ActionCallback {
    public final Object arg2;
    public final int mode;
    /**
     * Typed as KeyEvent.Callback so that both Activity and View targets fit; Android's Activity
     * and View both implement it.
     */
    public final KeyEvent.Callback target;
    public final Object arg1;

    @Override
    public final Object invoke() {
        // Every case trusts mode to match the runtime types of target, arg1 and arg2; a mismatch
        // fails with ClassCastException.
        switch (mode) {
            case 4: {
                CloudDriveActivity activity = (CloudDriveActivity) target;
                Intent intent = (Intent) arg1;
                ResolveInfo resolveInfo = (ResolveInfo) arg2;
                Object outcome;
                try {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    // Copies the incoming intent and pins it to the package and activity from
                    // resolveInfo, so the launch goes to that app only.
                    Intent launchIntent = new Intent(intent)
                            .setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                    // Pops pages until popPage returns false, emptying the activity's page stack
                    // before the other app opens.
                    while (activity.popPage()) {
                    }
                    activity.startActivity(launchIntent);
                    outcome = Unit.INSTANCE;
                } catch (Throwable throwable) {
                    outcome = new Failure(throwable);
                }
                // Only a failure changes the status text; on success the status view is left as it
                // was.
                if (ResultValue.exceptionOf(outcome) != null) {
                    activity.getStatusView().setText("\u8be5\u5e94\u7528\u65e0\u6cd5\u6253\u5f00\u6b64\u6587\u4ef6");
                }
                return Unit.INSTANCE;
            }
            case 3: {
                CloudUiActivity activity = (CloudDriveActivity) target;
                JSONObject action = (JSONObject) arg1;
                ValueFunction callback = (ValueFunction) arg2;
                Object outcome;
                try {
                    // startCloudJob returns a task id string on success; any exception it throws
                    // is caught as a Failure.
                    outcome = CloudTransferService.JOBS.startCloudJob(activity, action);
                } catch (Throwable throwable) {
                    outcome = new Failure(throwable);
                }
                Throwable throwable = ResultValue.exceptionOf(outcome);
                if (throwable == null) {
                    String taskId = (String) outcome;
                    activity.getStatusView().setText("\u5df2\u5f00\u59cb\u4f20\u8f93\uff0c\u53ef\u8fd4\u56de\u540e\u7ee7\u7eed");
                    // The status message is set before the callback runs, so the callback receives
                    // the task id with the screen already showing the transfer as started.
                    callback.invoke(taskId);
                } else {
                    activity.getStatusView().setText(ErrorMessages.describe(throwable));
                }
                return Unit.INSTANCE;
            }
            case 2: {
                EditText editText = (EditText) target;
                CloudDriveActivity activity = (CloudDriveActivity) arg1;
                ValueFunction callback = (ValueFunction) arg2;
                // Text is trimmed before the blank check, so input made only of spaces shows the
                // prompt message and the callback never runs.
                String text = StringHelpers.trim(editText.getText().toString()).toString();
                if (StringHelpers.isNullOrBlank(text)) {
                    activity.getStatusView().setText("\u8bf7\u8f93\u5165\u5185\u5bb9");
                } else {
                    Object outcome;
                    try {
                        // The keyboard is hidden first; an exception from either call is caught
                        // and its description is shown as status text.
                        activity.hideKeyboard();
                        callback.invoke(text);
                        outcome = Unit.INSTANCE;
                    } catch (Throwable throwable) {
                        outcome = new Failure(throwable);
                    }
                    Throwable throwable = ResultValue.exceptionOf(outcome);
                    if (throwable != null) {
                        activity.getStatusView().setText(ErrorMessages.describe(throwable));
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                AuthActivity activity = (AuthActivity) target;
                String input = (String) arg1;
                ValueHolder patternHolder = (ValueHolder) arg2;
                SessionClient repository = activity.repository;
                if (repository == null) {
                    // The throw null that follows stops this path even if the helper returns.
                    Checks.throwUninitializedProperty("repository");
                    throw null;
                }
                // AuthFlowCallback mode 3 receives the result of ActionTask mode 4, which is built
                // from the input; patternHolder travels along to the callback.
                AuthFlowCallback callback = new AuthFlowCallback(3, activity, patternHolder);
                repository.dispatch(new ActionTask(4, repository, input), callback);
                return Unit.INSTANCE;
            }
            case 0: {
                AccountLinkActivity activity = (AccountLinkActivity) target;
                String first = (String) arg1;
                String second = (String) arg2;
                TextView button = activity.loginButton;
                if (button == null) {
                    Checks.throwUninitializedProperty("approveButton");
                    throw null;
                }
                // The button is disabled, dimmed to 55% alpha and relabeled before the request, so
                // it cannot be clicked again while authorization runs; each access rechecks the
                // field for null.
                button.setEnabled(false);
                View buttonView = activity.loginButton;
                if (buttonView == null) {
                    Checks.throwUninitializedProperty("approveButton");
                    throw null;
                }
                buttonView.setAlpha(0.55F);
                TextView buttonText = activity.loginButton;
                if (buttonText == null) {
                    Checks.throwUninitializedProperty("approveButton");
                    throw null;
                }
                buttonText.setText("\u6b63\u5728\u6388\u6743\u2026");
                SessionClient repository = activity.accountRepository;
                if (repository == null) {
                    Checks.throwUninitializedProperty("repository");
                    throw null;
                }
                CallbackDispatcher callback = new CallbackDispatcher(1, activity);
                // RepositoryTask mode 2 carries the two strings, and CallbackDispatcher mode 1
                // handles the result on the activity.
                repository.dispatch(new RepositoryTask(repository, first, second, 2), callback);
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                File file = (File) arg1;
                File targetDir = (File) arg2;
                // pendingMove picks between the move and copy wording and is handed on to
                // MoveConfirmListener, which receives the same flag.
                boolean move = activity.pendingMove;
                File destination = new File(targetDir, file.getName());
                // A file with the same name already in the target folder stops the action with a
                // toast; no dialog is shown and nothing is overwritten.
                if (destination.exists()) {
                    activity.showToast("\u76ee\u6807\u4f4d\u7f6e\u5df2\u6709\u540c\u540d\u6587\u4ef6");
                } else {
                    String verb = move ? "\u79fb\u52a8" : "\u590d\u5236";
                    // The negative button has no listener, so it only closes the dialog; the
                    // positive button hands file, destination and the move flag to
                    // MoveConfirmListener.
                    new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4".concat(verb))
                            .setMessage("\u5c06\u201c" + file.getName() + "\u201d" + verb + "\u5230\uff1a\n"
                            + targetDir.getPath()).setNegativeButton("\u53d6\u6d88", null)
                            .setPositiveButton("\u7ee7\u7eed", new MoveConfirmListener(activity, verb, file, destination, move)).show();
                }
                return Unit.INSTANCE;
            }
        }
    }

    public ActionTask2(KeyEvent.Callback target, Object arg1, Object arg2, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
