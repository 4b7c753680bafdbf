/*
 * Robolectric tests that drive MainInterfaceActivity through its views and check the chat list.
 * Each test types into message_input, clicks chat_btn_send and reads the rows back through the
 * list adapter. Language choices go through choose, which clicks a language button, follows the
 * started ChooseLanguageActivity, clicks a row and hands the picker's result back to the main
 * activity. Backend is called directly to shrink a quota or to make one path fail. The list
 * already holds one row before anything is sent, so one translated send takes the count from 1 to
 * 3: the typed text is row 1 and its translation is row 2.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /** The text shown in row i of the chat list. */
    static String row(Activity main, int i) {
        // getView is called with no view to recycle, so the row is built fresh from the adapter's
        // data. This works even when the ListView has not laid that row out on screen.
        ListView list = main.findViewById(R.id.chat_listview);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_chatcontent)).getText().toString();
    }

    static int rows(Activity main) {
        // Counts the adapter's items rather than the visible children, so rows that are off screen
        // or not yet laid out still count.
        return ((ListView) main.findViewById(R.id.chat_listview)).getAdapter().getCount();
    }

    /**
     * Only fills the field and clicks. Clearing the field and sending the request are left to the
     * activity's click handler.
     */
    static void send(Activity main, String text) {
        ((EditText) main.findViewById(R.id.message_input)).setText(text);
        main.findViewById(R.id.chat_btn_send).performClick();
    }

    @Test
    public void typedTextIsShownAndTranslated() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        send(main, "你好世界");
        // The translation comes back from the backend asynchronously, so the test waits for the
        // third row before reading rows 1 and 2.
        TestSupport.idleUntil("the translation", () -> rows(main) == 3);
        assertEquals("你好世界", row(main, 1));
        assertEquals("hello world", row(main, 2));
        // After a send that went through, the input field is empty again.
        assertEquals("", ((EditText) main.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void sensitiveInputIsKeptAndShortQuotaOpensTraffic() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        // a name from the app's own list together with a negative word
        String bad = ReflectionHelpers.<List<String>>getField(main, "sensitiveWords").get(0)
                + ReflectionHelpers.<List<String>>getField(main, "negativeWords").get(0);
        // The sensitive-word check makes the activity refuse this text before any request is made.
        send(main, bad);
        assertEquals(main.getString(R.string.input_sensitive_content_blocked), ShadowToast.getTextOfLatestToast());
        // A refused text stays in the field so it can be edited, and the list keeps only its first
        // row.
        assertEquals(bad, ((EditText) main.findViewById(R.id.message_input)).getText().toString());
        assertEquals(1, rows(main));

        // A quota of 1 is smaller than the 2 characters of 你好, so the backend's /nmt check refuses
        // the translation and charges nothing.
        Backend.setQuota(TestSupport.TEL, 1);
        send(main, "你好");
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the condition stores it in
        // next[0] instead of calling it a second time.
        TestSupport.idleUntil("the traffic screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(trafficMainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(main.getString(R.string.activity49), ShadowToast.getTextOfLatestToast());
        // Two rows: the sent text is shown even though its translation was refused.
        assertEquals(2, rows(main));
    }

    /** Opens the picker from button id, picks the language named in list id and hands the result back. */
    static ChooseLanguageActivity choose(MainInterfaceActivity main, int button, int list, String name) {
        main.findViewById(button).performClick();
        ChooseLanguageActivity picker = TestSupport.follow(main, ChooseLanguageActivity.class);
        ListView l = picker.findViewById(list);
        // Every row whose title equals name is clicked. When no title matches, nothing is clicked
        // and the isFinishing assertion below fails.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (name.equals(((ChooseLanguageActivity.ListItem) l.getAdapter().getItem(i)).getTitle()))
                l.performItemClick(null, i, i);
        assertTrue(picker.isFinishing());
        // receiveResult hands the picker's result code and data to the main activity's
        // onActivityResult, and that is what changes the labels.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The finished picker is returned so callers can still inspect its lists.
        return picker;
    }

    static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void languagesArePickedKeptAndSwapped() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        choose(main, R.id.source, R.id.listView3, "Japanese");
        // A language label shows the chosen name followed by ▼.
        assertEquals("Japanese▼", label(main, R.id.source));
        // the frequent list puts the last pick first on the next open
        ChooseLanguageActivity picker = choose(main, R.id.target, R.id.listView3, "Korean");
        assertEquals("Japanese", ((ChooseLanguageActivity.ListItem) ((ListView) picker.findViewById(R.id.listView_frequent_lang))
                .getAdapter().getItem(0)).getTitle());
        assertEquals("Korean▼", label(main, R.id.target));
        assertEquals(main.getString(R.string.tts_female), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.exchange).performClick();
        assertEquals("Korean▼", label(main, R.id.source));
        assertEquals("Japanese▼", label(main, R.id.target));
        // Once the languages are swapped, the source is Korean, and speech_input is disabled.
        assertFalse(main.findViewById(R.id.speech_input).isEnabled());
        send(main, "감사합니다");
        TestSupport.idleUntil("the translation", () -> rows(main) == 3);
        // The backend translates word by word from data/words.tsv, so 감사합니다 from Korean to
        // Japanese must give ありがとう.
        assertEquals("ありがとう", row(main, 2));
    }

    @Test
    public void aSavedFrequentLanguageNoLongerOfferedIsLeftOut() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        SharedPreferences sp = main.getSharedPreferences("yuntrans", 0);
        // The frequent list is stored in the yuntrans preferences as names, each followed by #.
        // Klingon is not an offered language, so the picker should show only Japanese.
        sp.edit().putString("freq_lang_list", "Klingon#Japanese#").commit();
        ChooseLanguageActivity picker = choose(main, R.id.source, R.id.listView_frequent_lang, "Japanese");
        assertEquals(1, ((ListView) picker.findViewById(R.id.listView_frequent_lang)).getAdapter().getCount());
        assertEquals("Japanese▼", label(main, R.id.source));
        choose(main, R.id.target, R.id.listView3, "Korean");
        // After Korean is picked, it comes first in the stored list and Klingon has been dropped.
        assertEquals("Korean#Japanese#", sp.getString("freq_lang_list", ""));
    }

    @Test
    public void failingLanguageParametersGiveANoticeNotAnEndlessWait() throws Exception {
        // Until the next reset, this path answers 500 with a plain-text body. The app must show
        // network_check rather than wait forever.
        Backend.fail("/v1/api/get_parameters", 500);
        TestSupport.signIn(TestSupport.TEL);
        // The test starts at MainActivity and follows it to the MainInterfaceActivity it starts,
        // instead of calling TestSupport.openMain.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainInterfaceActivity main = TestSupport.follow(start, MainInterfaceActivity.class);
        TestSupport.idleUntil("the notice", () -> main.getString(R.string.network_check).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void swapIsRefusedWhileSourceIsAutoDetect() throws Exception {
        // With local set to zh-CN, the languages are named in Chinese, so the rows and labels read
        // 自动检测 and 英语-美.
        RuntimeEnvironment.getApplication().getSharedPreferences("yuntrans", 0).edit()
                .putString("isFirst", "N").putString("local", "zh-CN").commit();
        MainInterfaceActivity main = TestSupport.openMain();
        choose(main, R.id.source, R.id.listView3, "自动检测");
        main.findViewById(R.id.exchange).performClick();
        // The swap is refused with the activity80 notice, and both labels keep their values.
        assertEquals(main.getString(R.string.activity80), ShadowToast.getTextOfLatestToast());
        assertEquals("自动检测▼", label(main, R.id.source));
        assertEquals("英语-美▼", label(main, R.id.target));
    }

    @Test
    public void autoDetectInTheEnglishUiIsNotSwappedAndDetectsTheSource() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        choose(main, R.id.source, R.id.listView3, "Auto detect");
        choose(main, R.id.target, R.id.listView3, "English");
        main.findViewById(R.id.exchange).performClick();
        assertEquals(main.getString(R.string.activity80), ShadowToast.getTextOfLatestToast());
        assertEquals("Auto detect▼", label(main, R.id.source));
        send(main, "今天天气很好");
        TestSupport.idleUntil("the translation", () -> rows(main) == 3);
        // With source auto, the backend picks the words.tsv column that matches the most tokens.
        // Here that is Chinese, whose tokens translate to today weather very good.
        assertEquals("today weather very good", row(main, 2));
    }

    @Test
    public void cantoneseAndUyghurAreTranslatedBothWays() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        choose(main, R.id.target, R.id.listView3, "Cantonese");
        send(main, "我们喜欢你");
        // Each translated send adds two rows, so the count goes 3, 5, 7 and the newest translation
        // is always at count minus 1.
        TestSupport.idleUntil("the Cantonese", () -> rows(main) == 3);
        assertEquals("我哋鍾意你", row(main, 2));
        choose(main, R.id.target, R.id.listView3, "Uyghur");
        send(main, "我们喜欢你");
        TestSupport.idleUntil("the Uyghur", () -> rows(main) == 5);
        assertEquals("بىز ياقتۇرىمەن سەن", row(main, 4));
        // The target stays Uyghur while the source changes, so the last send checks the
        // English-to-Uyghur direction.
        choose(main, R.id.source, R.id.listView3, "English");
        send(main, "thank you, friend!");
        TestSupport.idleUntil("the Uyghur from English", () -> rows(main) == 7);
        assertEquals("رەھمەت، دوست!", row(main, 6));
    }
}
