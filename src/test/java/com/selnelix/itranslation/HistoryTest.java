/*
 * Checks that the main screen's chat history is written to yuntrans.dat through FileService and
 * reloaded with a single welcome row when the screen is opened again. It also checks that the
 * history is cleared from the drawer, and that rows are paged in and copied, deleted or enlarged
 * through the long-press menu. Each test starts from TestSupport.freshBackend. Because the app
 * saves on a thread, saved(n) polls the file until it holds exactly n entries before returning
 * their texts.
 */
package com.selnelix.itranslation;

import static com.selnelix.itranslation.TranslationTest.row;
import static com.selnelix.itranslation.TranslationTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Reads the same file the app writes, so a test can seed history before opening the main
     * screen and can check afterwards what was stored.
     */
    final FileService files = new FileService(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /** The texts in yuntrans.dat once it holds n entries (the app saves on a thread). */
    List<String> saved(int n) {
        List<String> texts = new ArrayList<>();
        TestSupport.idleUntil("a history of " + n, () -> {
            // Emptied on each poll, so entries from an earlier read are not counted again.
            texts.clear();
            try {
                for (ChatMsgEntity e : files.getMsgInfo()) texts.add(e.getText());
            } catch (Exception e) {
                // A read that throws counts as not ready yet, and idleUntil polls again.
                return false;
            }
            // The count must match exactly; a history holding more than n entries keeps the wait
            // going too.
            return texts.size() == n;
        });
        return texts;
    }

    static int welcomes(MainInterfaceActivity main) {
        int n = 0;
        for (int i = 0; i < rows(main); i++) if (row(main, i).startsWith("Welcome")) n++;
        return n;
    }

    @Test
    public void historyIsSavedRestoredWithOneWelcomeAndCleared() throws Exception {
        MainInterfaceActivity first = TestSupport.openMain();
        TranslationTest.send(first, "你好");
        TestSupport.idleUntil("the translation", () -> rows(first) == 3);
        // Entry 0 of the file is the welcome, so the sent text and its translation are entries 1
        // and 2.
        assertEquals(List.of("你好", "hello"), saved(3).subList(1, 3));

        MainInterfaceActivity main = TestSupport.openMain();
        // The reopened screen shows the two saved messages and one welcome, 3 rows, even though
        // the file already holds the earlier welcome; the new welcome makes the file 4 entries
        // long.
        assertEquals(3, rows(main));
        assertEquals("你好", row(main, 0));
        assertEquals("hello", row(main, 1));
        assertEquals(1, welcomes(main));
        saved(4);

        // nav_2 asks for confirmation; after the positive button, later(0) runs the posted work,
        // so the list, the file and the toast can then be checked.
        TestSupport.drawerItem(main, R.id.nav_2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.later(0);
        assertEquals(0, rows(main));
        assertFalse(new File(main.getFilesDir(), "yuntrans.dat").exists());
        assertEquals(main.getString(R.string.activity36), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultInALanguageWithoutSpeechIsSaved() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        saved(1); // the welcome
        // Uyghur is chosen as the target so the result is in a language without speech, and it
        // must still reach the file.
        TranslationTest.choose(main, R.id.target, R.id.listView3, "Uyghur");
        TranslationTest.send(main, "你好");
        TestSupport.idleUntil("the translation", () -> rows(main) == 3);
        assertEquals(List.of("你好", "ياخشىمۇسىز"), saved(3).subList(1, 3));
    }

    /** Long-presses the text of screen row i and picks menu item `item` (0 copy, 1 delete, 2 big text). */
    static void longPress(MainInterfaceActivity main, int i, int item) {
        ListView list = main.findViewById(R.id.chat_listview);
        // setSelection brings row i into view and later(100) lets the list lay out, because a
        // ListView only has children for rows on screen.
        list.setSelection(i);
        TestSupport.later(100);
        // Child indexes start at the first visible row, so screen row i is child i minus
        // getFirstVisiblePosition.
        View text = list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.tv_chatcontent);
        assertTrue(text.performLongClick());
        ViewGroup root = (ViewGroup) text.getRootView();
        // The menu shown by the long press is the last child added to the root view; its first
        // child holds the entries in order.
        TipView tip = (TipView) root.getChildAt(root.getChildCount() - 1);
        ((ViewGroup) tip.getChildAt(0)).getChildAt(item).performClick();
    }

    @Test
    public void olderPagesMenuCopyDeleteAndBigText() throws Exception {
        List<ChatMsgEntity> history = new ArrayList<>();
        // Entries m0 to m24 are written before the main screen opens.
        for (int i = 0; i < 25; i++) {
            ChatMsgEntity e = new ChatMsgEntity();
            e.setText("m" + i);
            e.setDate("2024-01-01 00:00:" + i);
            e.setLan("English");
            history.add(e);
        }
        files.saveMsgToRom(history, "yuntrans.dat");
        MainInterfaceActivity main = TestSupport.openMain();
        // Only the newest 20 entries are shown, plus the welcome, 21 rows in all; so the first row
        // is m5 (25 - 20 = 5), and the file grows to 26 with the new welcome.
        assertEquals(21, rows(main));
        assertEquals("m5", row(main, 0));
        saved(26);

        longPress(main, 0, 0);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m5", cm.getText().toString());

        // screen row 0 is history entry 5: that entry must leave the saved history
        longPress(main, 0, 1);
        assertEquals("m6", row(main, 0));
        List<String> left = saved(25);
        assertFalse(left.contains("m5"));
        // m0 was never on screen but must still be kept in the file.
        assertTrue(left.contains("m0"));

        longPress(main, 0, 2);
        bigTextViewActivity big = TestSupport.follow(main, bigTextViewActivity.class);
        assertEquals("m6", ((TextView) big.findViewById(R.id.big_text)).getText().toString());

        SwipeRefreshLayout swipe = main.findViewById(R.id.chat_layout);
        // The refresh listener is read by reflection and called directly, as a pull-down would.
        // The older page m0 to m4 is added above m6: 5 + 19 remaining entries + the welcome = 25
        // rows.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        TestSupport.idleUntil("the older page", () -> rows(main) == 25);
        assertEquals("m0", row(main, 0));
        assertEquals("m4", row(main, 4));
        assertEquals("m6", row(main, 5));
        // The refresh indicator must be off once the page is loaded.
        assertFalse(swipe.isRefreshing());
    }
}
