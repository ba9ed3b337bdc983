package com.cyvevel.sync.core;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevel.sync.MainActivity;

/** The search key of home's search box starts a search for the trimmed text. */
public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final EditText searchBox;
    public final MainActivity activity;

    public SearchEditorListener(EditText searchBox, MainActivity activity) {
        this.searchBox = searchBox;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The keyboard's search action, or Enter pressed on a hardware key.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        String query = this.searchBox.getText().toString().trim();
        if (query.isEmpty()) {
            this.activity.showToast("\u8bf7\u8f93\u5165\u6587\u4ef6\u540d");
        } else {
            this.activity.searchStorage(query);
        }
        return true;
    }
}
