/*
 * Drives the synced list and the note editor end to end under Robolectric, signed in against the
 * account service that setUp starts. The helpers run in a fixed order. openItems waits out the
 * first read, and edit takes the intent a list click started and builds the editor from it. save
 * fills and submits the form and ticks once, and back closes the editor and resumes the list so it
 * reads again. The items and editor controllers are the state that tearDown closes.
 */
package com.cyvevel.sync;

import static com.cyvevel.sync.TestScreens.accountStandIn;
import static com.cyvevel.sync.TestScreens.await;
import static com.cyvevel.sync.TestScreens.awaitText;
import static com.cyvevel.sync.TestScreens.findVisibleText;
import static com.cyvevel.sync.TestScreens.signIn;
import static com.cyvevel.sync.TestScreens.target;
import static com.cyvevel.sync.TestScreens.tick;
import static com.cyvevel.sync.TestScreens.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyvevel.sync.stubs.AccountStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The synced lists and notes, through SyncItemsActivity and SyncNoteEditorActivity. */
@RunWith(RobolectricTestRunner.class)
public class SyncItemsJobsTest {
    private Application app;
    /**
     * Kept in fields so tearDown closes whatever a test left open; back sets editor to null once
     * it has closed it, so tearDown does not close it twice.
     */
    private ActivityController<SyncItemsActivity> items;
    private ActivityController<SyncNoteEditorActivity> editor;

    @Before
    public void setUp() throws Exception {
        accountStandIn();
        app = RuntimeEnvironment.getApplication();
        // The keys are page names, as allGuidesSeen writes them. Marking both guides seen keeps
        // their overlays off the views the tests find by text, and commit writes them before any
        // activity reads them.
        app.getSharedPreferences("first_use_guides", Context.MODE_PRIVATE).edit().putBoolean("ITEMS", true).putBoolean("NOTE", true).commit();
    }

    @After
    public void tearDown() {
        if (editor != null) editor.pause().stop().destroy();
        if (items != null) items.pause().stop().destroy();
    }

    private SyncItemsActivity openItems() throws InterruptedException {
        items = Robolectric.buildActivity(SyncItemsActivity.class, new Intent(app, SyncItemsActivity.class)).setup();
        SyncItemsActivity activity = items.get();
        // The busy text stays until the background read answers, so await ticks until it is gone;
        // the failure message holds the texts as they were before waiting.
        await("the list is read:\n" + visibleTexts(activity), () -> !visibleTexts(activity).contains("正在同步…"));
        return activity;
    }

    /** The editor the way a click on text in the list opens it. */
    private SyncNoteEditorActivity edit(SyncItemsActivity list, String text) {
        // Robolectric records the started activity instead of launching it, so the editor is built
        // from that intent and gets whatever extras the list put in.
        target(list, text).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SyncNoteEditorActivity.class.getName(), intent.getComponent().getClassName());
        editor = Robolectric.buildActivity(SyncNoteEditorActivity.class, intent).setup();
        return editor.get();
    }

    private static void save(SyncNoteEditorActivity activity, String title, String content) {
        activity.titleInput.setText(title);
        activity.contentInput.setText(content);
        target(activity, "保存并同步").performClick();
        // One tick lets checks made on the main thread answer at once; a server reply can come
        // later, so callers await its outcome.
        tick();
    }

    /** Back on the list after the editor closed; the list reads the items again. */
    private void back(SyncItemsActivity list) throws InterruptedException {
        editor.pause().stop().destroy();
        editor = null;
        // Pausing and resuming the list stands for coming back to it; the await below relies on
        // the resume starting a fresh read.
        items.pause().resume();
        await("the list is read again:\n" + visibleTexts(list), () -> !visibleTexts(list).contains("正在同步…"));
    }

    @Test
    public void createEditAndDeleteALongPressedItem() throws Exception {
        signIn(app, "alice", "secret1");
        SyncItemsActivity list = openItems();
        assertTrue(visibleTexts(list), visibleTexts(list).contains("免费 · 清单 2 个 · 笔记 2 个 · 单条最多 100 字"));
        assertTrue(visibleTexts(list).contains("暂无同步内容，点击上方按钮新建。"));

        SyncNoteEditorActivity note = edit(list, "新建清单");
        save(note, "买菜", "鸡蛋\n牛奶");
        await("the editor closes", note::isFinishing);
        assertEquals("已保存并同步", ShadowToast.getTextOfLatestToast());
        back(list);
        // Each text view is one line: the row's title, then its type and its content lines joined
        // by spaces, so 鸡蛋\n牛奶 reads as 鸡蛋 牛奶.
        assertTrue(visibleTexts(list), visibleTexts(list).contains("买菜\n清单 · 鸡蛋 牛奶"));

        note = edit(list, "买菜");
        assertEquals("鸡蛋\n牛奶", note.contentInput.getText().toString());
        save(note, "周末买菜", "鸡蛋\n牛奶\n面包");
        await("the editor closes", note::isFinishing);
        back(list);
        assertTrue(visibleTexts(list), visibleTexts(list).contains("周末买菜\n清单 · 鸡蛋 牛奶 面包"));
        // The edit replaced the item rather than adding one: no visible text view reads exactly
        // the old title.
        assertEquals(null, findVisibleText(list, "买菜"));

        target(list, "周末买菜").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button of the dialog that the long press opens deletes the item; the list
        // is empty again once the delete answers.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitText(list, "暂无同步内容，点击上方按钮新建。");
    }

    @Test
    public void theFreeQuotaIsTheServersAndAMemberPassesIt() throws Exception {
        signIn(app, "alice", "secret1");
        SyncItemsActivity list = openItems();
        for (String title : new String[] {"一", "二"}) {
            SyncNoteEditorActivity note = edit(list, "新建笔记");
            save(note, title, "内容" + title);
            await("the editor closes", note::isFinishing);
            back(list);
        }
        SyncNoteEditorActivity note = edit(list, "新建笔记");
        save(note, "三", "内容三");
        // The refusal text comes from the server, and the editor stays open with its input, so the
        // same editor can retry after the account changes.
        await("the refusal shows", () -> "免费账号最多 2 个笔记，开通会员可不限数量".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(note.isFinishing());

        AccountStandIn.setMember("alice", true);
        save(note, "三", "内容三");
        await("the editor closes", note::isFinishing);
        back(list);
        assertTrue(visibleTexts(list), visibleTexts(list).contains("会员 · 数量不限 · 单条最多 10000 字"));
        assertTrue(visibleTexts(list).contains("三\n笔记 · 内容三"));
    }

    @Test
    public void aFreeItemLongerThanTheLimitIsRefused() throws Exception {
        signIn(app, "alice", "secret1");
        SyncItemsActivity list = openItems();
        SyncNoteEditorActivity note = edit(list, "新建笔记");
        // A string of exactly 100 characters: each of the 100 NUL chars becomes the same
        // character.
        save(note, "长", new String(new char[100]).replace('\0', '字'));
        await("the refusal shows", () -> "单条最多 100 字".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(note.isFinishing());
    }

    @Test
    public void anEmptyTitleOrContentIsRefusedOnTheWatch() throws Exception {
        signIn(app, "alice", "secret1");
        SyncItemsActivity list = openItems();
        SyncNoteEditorActivity note = edit(list, "新建清单");
        // The refusal is read right after one tick with no await, so it is made before any server
        // call; a whitespace-only title or content counts as empty.
        save(note, "  ", "牛奶");
        assertEquals("标题和内容不能为空", ShadowToast.getTextOfLatestToast());
        save(note, "买菜", " \n ");
        assertEquals("标题和内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());
        back(list);
        assertTrue(visibleTexts(list).contains("暂无同步内容，点击上方按钮新建。"));
    }

    @Test
    public void withoutSignInTheListAsksToSignIn() throws Exception {
        SyncItemsActivity list = openItems();
        assertTrue(visibleTexts(list), visibleTexts(list).contains("请先登录统一账号"));
    }
}
