/*
 * Checks spoken output, sharing from the big-text screen, and how the settings switches are kept
 * across starts, with the Backend reset before each test. Speech is seen in two ways: each chat
 * row's ChatMsgEntity keeps its fetched audio as a voice stream, and played audio is expected to
 * appear as the mediafile file in the cache directory, which played reads back. entry, speaker,
 * played and settings are package-visible static helpers, and rows comes from TranslationTest, so
 * these steps are shared with other test classes.
 */
package com.selnelix.itranslation;

import static com.selnelix.itranslation.TranslationTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CompoundButton;
import android.widget.ListView;


import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndShareTest {
    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /**
     * Reads the data item behind chat row i, not its drawn view; row 0 is the welcome message.
     */
    static ChatMsgEntity entry(MainInterfaceActivity main, int i) {
        return (ChatMsgEntity) ((ListView) main.findViewById(R.id.chat_listview)).getAdapter().getItem(i);
    }

    /** Taps the speaker button of chat row i. */
    static void speaker(MainInterfaceActivity main, int i) {
        ListView list = main.findViewById(R.id.chat_listview);
        // A fresh row view is built from the adapter on every call, so its click listener is bound
        // to the current item.
        list.getAdapter().getView(i, null, list).findViewById(R.id.TTS).performClick();
    }

    static byte[] played(MainInterfaceActivity main) throws Exception {
        // Throws NoSuchFileException if nothing has been played since the file was last deleted.
        return Files.readAllBytes(new File(main.getCacheDir(), "mediafile").toPath());
    }

    @Test
    public void welcomeAndResultsAreSpokenAndKeptAudioIsReplayed() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        // The welcome's audio arrives some time after the screen opens, so the test polls instead
        // of asserting at once.
        TestSupport.idleUntil("the spoken welcome", () -> entry(main, 0).getVoiceStream() != null);
        // The RIFF header shows that the kept stream is a WAV container.
        assertEquals("RIFF", new String(entry(main, 0).getVoiceStream(), 0, 4));
        assertArrayEquals(entry(main, 0).getVoiceStream(), played(main));

        TranslationTest.send(main, "谢谢");
        // Sending adds the user's own row 1 and the result row 2; only the result is spoken
        // automatically, so row 1 has no audio yet.
        TestSupport.idleUntil("the spoken result", () -> rows(main) == 3 && entry(main, 2).getVoiceStream() != null);
        assertArrayEquals(entry(main, 2).getVoiceStream(), played(main));
        assertNull(entry(main, 1).getVoiceStream());

        // A tap on the speaker of the user's own row fetches audio for its text.
        speaker(main, 1);
        TestSupport.idleUntil("the own text spoken", () -> entry(main, 1).getVoiceStream() != null);
        assertArrayEquals(entry(main, 1).getVoiceStream(), played(main));
        // a second tap plays the kept audio at once, without a new request
        assertTrue(new File(main.getCacheDir(), "mediafile").delete());
        // No idleUntil is needed here, because the kept stream is replayed without waiting on the
        // network.
        speaker(main, 1);
        assertArrayEquals(entry(main, 1).getVoiceStream(), played(main));
    }

    @Test
    public void bigTextSharesToWeChatOrQq() {
        // Started directly with a text extra, without the main screen or a sign-in.
        bigTextViewActivity big = Robolectric.buildActivity(bigTextViewActivity.class,
                new Intent().putExtra("text", "hello world")).setup().get();
        big.findViewById(R.id.big_text_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        sheet.findViewById(R.id.shareButton1).performClick();
        // The target app of shareButton1 is not installed, so a toast asks for it and a browser
        // view of its site is started instead.
        assertEquals(big.getString(R.string.install_WeChat), ShadowToast.getTextOfLatestToast());
        Intent web = shadowOf(big).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("weixin.qq.com", web.getData().getHost());

        // Registering a package under this name makes the package manager report it as installed,
        // so shareButton3 sends an ACTION_SEND limited to that package.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(big.getPackageManager()).installPackage(qq);
        sheet.findViewById(R.id.shareButton3).performClick();
        Intent send = shadowOf(big).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq", send.getPackage());
        assertEquals("hello world", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the settings from the drawer. */
    static settingActivity settings(MainInterfaceActivity main) {
        TestSupport.drawerItem(main, R.id.nav_1);
        return TestSupport.follow(main, settingActivity.class);
    }

    @Test
    public void settingsAreReturnedAndKeptForTheNextStart() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        settingActivity s = settings(main);
        ((CompoundButton) s.findViewById(R.id.switch1)).performClick();
        ((CompoundButton) s.findViewById(R.id.switch2)).performClick();
        // The back button sets result code 1 with an intent that carries the switches.
        s.findViewById(R.id.s_back_bt).performClick();
        assertEquals(1, shadowOf(s).getResultCode());
        // Robolectric does not deliver the result by itself, so it is handed to main's
        // onActivityResult as if settings had returned.
        shadowOf(main).receiveResult(s.getIntent(), 1, shadowOf(s).getResultIntent());

        // Waits for this screen's welcome audio and deletes the played file, so a file left by the
        // first start cannot satisfy the check on the next start.
        TestSupport.idleUntil("the welcome speech", () -> entry(main, 0).getVoiceStream() != null);
        assertTrue(new File(main.getCacheDir(), "mediafile").delete());
        // The second start builds a new main screen whose switches can only come from stored
        // state.
        MainInterfaceActivity next = TestSupport.openMain();
        s = settings(next);
        // The two clicks turned switch1 on and switch2 off, and both values survive the restart.
        assertTrue(((CompoundButton) s.findViewById(R.id.switch1)).isChecked());
        assertFalse(((CompoundButton) s.findViewById(R.id.switch2)).isChecked());
        // auto-speak off: the welcome's audio is fetched but not played
        TestSupport.idleUntil("the welcome audio", () -> entry(next, 0).getVoiceStream() != null);
        assertFalse(new File(next.getCacheDir(), "mediafile").exists());
    }
}
