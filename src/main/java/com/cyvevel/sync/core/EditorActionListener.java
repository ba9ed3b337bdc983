package com.cyvevel.sync.core;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/** The done key of the name field on MainActivity's create page creates, like the button. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final TextView createButton;
    public final EditText nameInput;
    public final TextView status;
    public final boolean directory;
    public final File parent;

    public EditorActionListener(MainActivity activity, TextView createButton, EditText nameInput, TextView status,
            boolean directory, File parent) {
        this.activity = activity;
        this.createButton = createButton;
        this.nameInput = nameInput;
        this.status = status;
        this.directory = directory;
        this.parent = parent;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 6 is EditorInfo.IME_ACTION_DONE; 66 is KEYCODE_ENTER from a hardware key.
        if (actionId != 6 && (event == null || event.getKeyCode() != 66 || event.getAction() != 0)) {
            return false;
        }
        MainActivity.createItem(this.activity, this.createButton, this.nameInput, this.status, this.directory,
                this.parent);
        return true;
    }
}
