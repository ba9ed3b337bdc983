/*
 * Hands the keyboard's action to a CreateClickListener built from the same arguments as the create
 * button's, so both paths create the same way.
 */
package com.cyvevel.sync.core;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // Enter from a hardware key counts as done.
        if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        // The view passed on is the text field, not the create button.
        this.create.onClick(view);
        return true;
    }
}
