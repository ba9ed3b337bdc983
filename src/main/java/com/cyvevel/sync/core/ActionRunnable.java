package com.cyvevel.sync.core;

import android.widget.EditText;
import android.widget.Toast;

import com.cyvevel.sync.SyncNoteEditorActivity;

public final class ActionRunnable implements ActionCallback {

    public final int action;
    public final SyncNoteEditorActivity activity;

    public ActionRunnable(SyncNoteEditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // Action 0 saves the note; every other value just closes the activity.
        switch(action) {
            case 0: {
                EditText titleInput = activity.titleInput;
                if (titleInput == null) {
                    Checks.throwUninitializedProperty("titleInput");
                    // `throw null` ensures the branch never falls through with a null input, even
                    // if the helper returned.
                    throw null;
                }
                // The title is trimmed before the check. The content is sent untrimmed, but a
                // whitespace-only body still counts as blank.
                String string = StringHelpers.trim(titleInput.getText().toString()).toString();
                EditText contentInput = activity.contentInput;
                if (contentInput == null) {
                    Checks.throwUninitializedProperty("contentInput");
                    throw null;
                }
                String string2 = contentInput.getText().toString();
                if (!StringHelpers.isBlank(string) && !StringHelpers.isBlank(string2)) {
                    SessionClient click = activity.auth;
                    if (click == null) {
                        Checks.throwUninitializedProperty("auth");
                        throw null;
                    }
                    long l = activity.syncId;
                    String type = activity.syncType;
                    CallbackDispatcher callbackDispatcher = new CallbackDispatcher(8, activity);
                    // The save is dispatched only when both title and content are non-blank.
                    ItemsRequest saveRe = new ItemsRequest(click, "save", l, type, string, string2);
                    click.dispatch(saveRe, callbackDispatcher);
                }
                else {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, "标题和内容不能为空", 0).show();
                }
                // Both branches return Unit.INSTANCE, so callers always get a non-null result.
                return unit;
            }
            default: {
                int size = SyncNoteEditorActivity.BACKGROUND_COLOR;
                activity.finish();
                return unit;
            }
        }
    }
}
