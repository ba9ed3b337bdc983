package com.cyvevel.sync.core;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/** The done key of the name field on MainActivity's create page creates, like the button. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final CreateClickListener create;

    public EditorActionListener(MainActivity activity, TextView createButton, EditText nameInput, TextView status,
            boolean directory, File parent) {
        this.create = new CreateClickListener(activity, createButton, nameInput, status, directory, parent);
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 6 is EditorInfo.IME_ACTION_DONE; 66 is KEYCODE_ENTER from a hardware key.
        if (actionId != 6 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
            return false;
        }
        this.create.onClick(view);
        return true;
    }
}
