/*
 * Edits one synced list or note in a title field and a body field, both prefilled from the
 * launching intent. The intent's id and type decide the heading and hints: id 0 gives the new-item
 * heading, any other id the edit heading. Both buttons go through ClickListener 12 into a
 * NoteEditorAction that holds the activity itself, with its public inputs, syncId, syncType and
 * auth. The SessionClient is created in onCreate and shut down in onDestroy.
 */
package com.cyvevel.sync;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevel.sync.core.NoteEditorAction;
import com.cyvevel.sync.core.ClickListener;
import com.cyvevel.sync.core.SessionClient;
import com.cyvevel.sync.core.SyncPage;
import com.cyvevel.sync.core.UiStyles;

/**
 * "编辑同步内容": a list or note, new (id 0) or opened from its row. "保存并同步" sends it to the
 * items service (NoteEditorAction 0); "取消" leaves without saving.
 */
public final class SyncNoteEditorActivity extends SwipeBackActivity {
    public static final int BACKGROUND_COLOR = Color.rgb(9, 10, 12);
    public SessionClient auth;
    public EditText titleInput;
    public EditText contentInput;
    /**
     * 0 for a new item, which is also the default when the intent carries no id.
     */
    public long syncId;
    public String syncType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new SessionClient(this, 0);
        syncId = getIntent().getLongExtra("id", 0L);
        // Normalized to exactly list or note: any other type extra, null included, becomes note.
        syncType = "list".equals(getIntent().getStringExtra("type")) ? "list" : "note";
        boolean isList = syncType.equals("list");
        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        UiStyles.setScreenPadding(panel, UiStyles.getScreenLayout(this));
        TextView title = new TextView(this);
        // Two flags pick one of four headings: new or edit, combined with list or note.
        title.setText((syncId == 0 ? "\u65b0\u5efa" : "\u7f16\u8f91") + (isList ? "\u6e05\u5355" : "\u7b14\u8bb0"));
        title.setTextSize(15.0F);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, (int) (8 * density));
        panel.addView(title);
        // A missing extra gives null text, which EditText shows as empty, so the hint appears
        // instead.
        titleInput = input("\u6807\u9898", getIntent().getStringExtra("title"), false);
        panel.addView(titleInput);
        // Lists get a one-item-per-line hint and notes a body hint; the body field is multi-line
        // either way.
        contentInput = input(isList ? "\u6bcf\u884c\u4e00\u9879" : "\u6b63\u6587", getIntent().getStringExtra("content"), true);
        panel.addView(contentInput);
        panel.addView(button("\u4fdd\u5b58\u5e76\u540c\u6b65", true, new NoteEditorAction(this, 0)));
        panel.addView(button("\u53d6\u6d88", false, new NoteEditorAction(this, 1)));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND_COLOR);
        scroll.addView(panel);
        setContentView(scroll);
        SwipeBackActivity.showGuideFor(this, SyncPage.NOTE);
    }

    @Override
    public void onDestroy() {
        auth.shutdown();
        super.onDestroy();
    }

    public final EditText input(String hint, String text, boolean multiLine) {
        float density = getResources().getDisplayMetrics().density;
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(text);
        view.setTextSize(12.0F);
        view.setTextColor(Color.WHITE);
        view.setHintTextColor(Color.rgb(130, 139, 154));
        // Without the multi-line flag the title stays a single-line field; the body keeps the flag
        // and at least four lines.
        view.setInputType(multiLine ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT);
        view.setMinLines(multiLine ? 4 : 1);
        // The hint doubles as the content description, so the field is still named for
        // accessibility once text replaces the hint.
        view.setContentDescription(hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (6 * density);
        view.setLayoutParams(params);
        return view;
    }

    public final TextView button(String text, boolean primary, NoteEditorAction action) {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12.5F);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setMinHeight((int) (42 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.rgb(53, 132, 247) : Color.rgb(29, 32, 38));
        background.setCornerRadius(20 * density);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.WHITE), background, null));
        view.setContentDescription(text);
        // These buttons are not passed to bindBackLongPress, so 取消 does not give the long press
        // home.
        view.setOnClickListener(new ClickListener(12, action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (6 * density);
        view.setLayoutParams(params);
        return view;
    }
}
