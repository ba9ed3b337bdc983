/*
 * Binds the create page's button to MainActivity.createItem. The views, the directory flag and the
 * parent folder are captured when the page is built, and every click hands those same values over
 * unchanged, so a click always acts on the page it was built with.
 */
package com.cyvevel.sync.core;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;

import java.io.File;

/** The "确认创建" button of MainActivity's create page. */
public final class CreateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView createButton;
    public final EditText nameInput;
    public final TextView status;
    public final boolean directory;
    public final File parent;

    public CreateClickListener(MainActivity activity, TextView createButton, EditText nameInput, TextView status,
            boolean directory, File parent) {
        this.activity = activity;
        this.createButton = createButton;
        this.nameInput = nameInput;
        this.status = status;
        this.directory = directory;
        this.parent = parent;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.createItem(this.activity, this.createButton, this.nameInput, this.status, this.directory,
                this.parent);
    }
}
