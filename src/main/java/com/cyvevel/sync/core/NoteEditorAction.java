/*
 * Handles the note editor's buttons. Action 0 reads title and content from the activity's inputs
 * and, if both are non-blank, dispatches a save ItemsRequest through the activity's SessionClient,
 * passing a kind-8 CallbackDispatcher on the activity; otherwise it shows a toast. Any other
 * action finishes the activity. Inputs or a client not yet set are reported through
 * Checks.throwUninitializedProperty.
 */
package com.cyvevel.sync.core;

import android.widget.EditText;
import android.widget.Toast;

import com.cyvevel.sync.SyncNoteEditorActivity;

public final class NoteEditorAction implements ActionCallback {

    /**
     * Chosen at construction and fixed for this callback.
     */
    public final int action;
    public final SyncNoteEditorActivity activity;

    public NoteEditorAction(SyncNoteEditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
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
                String title = StringHelpers.trim(titleInput.getText().toString()).toString();
                EditText contentInput = activity.contentInput;
                if (contentInput == null) {
                    Checks.throwUninitializedProperty("contentInput");
                    throw null;
                }
                String content = contentInput.getText().toString();
                if (!StringHelpers.isBlank(title) && !StringHelpers.isBlank(content)) {
                    SessionClient client = activity.auth;
                    if (client == null) {
                        Checks.throwUninitializedProperty("auth");
                        throw null;
                    }
                    // Read at click time, so the request carries the activity's current id and
                    // type.
                    long syncId = activity.syncId;
                    String type = activity.syncType;
                    CallbackDispatcher callbackDispatcher = new CallbackDispatcher(8, activity);
                    // The save is dispatched only when both title and content are non-blank.
                    ItemsRequest request = new ItemsRequest(client, "save", syncId, type, title, content);
                    client.dispatch(request, callbackDispatcher);
                }
                else {
                    // The inputs keep their text, so the user can fill in what is missing.
                    Toast.makeText(activity, "标题和内容不能为空", Toast.LENGTH_SHORT).show();
                }
                // Both branches return Unit.INSTANCE, so callers always get a non-null result.
                return Unit.INSTANCE;
            }
            default: {
                // Closes the editor without sending any request.
                activity.finish();
                return Unit.INSTANCE;
            }
        }
    }
}
