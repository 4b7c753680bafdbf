/*
 * Robolectric tests of hold-to-speak on MainInterfaceActivity. Each test presses, moves and
 * releases speech_input with MotionEvents while a Mic feeds ShadowAudioRecord a constant 16-bit
 * sample. The recognition answers are expected as 语音<N>字节，平均幅度<E>, where N is the number of bytes
 * sent and E is the mean absolute sample. Each read supplies 48000 bytes, so 2 reads give N =
 * 96000. speak waits for Mic.drained before it releases, and it sets lifted only after the
 * release. In that order, every sample has been read before the UI stops recording, and the
 * recorder's last read returns only after the stop.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AsrV1Process;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    /** The microphone: some reads of one 16-bit sample value, then it blocks (as a real one does) until lifted, then gives end. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * reads counts the reads still to fill. end is what every read returns once the Mic has
         * been lifted, 0 unless a test sets it.
         */
        final short sample;
        int reads, end;
        final CountDownLatch drained = new CountDownLatch(1);
        /**
         * lifted is volatile because the test thread writes it while the recording thread spins on
         * it.
         */
        volatile boolean lifted;

        Mic(int reads, int sample) {
            this.reads = reads;
            this.sample = (short) sample;
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
            // Once reads reaches 0, every later read blocks here, and with Integer.MAX_VALUE the
            // reads never run out.
            if (reads-- > 0) {
                // Samples are written little-endian, low byte first. For example, -700 is 0xFD44
                // and is written as 0x44 then 0xFD.
                for (int i = off; i < off + size; i += 2) {
                    b[i] = (byte) sample;
                    b[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
            // Signals the test that all the reads were given, then holds this read as a real
            // microphone would until the test sets lifted.
            drained.countDown();
            while (!lifted) Thread.onSpinWait();
            return end;
        }
    }

    MainInterfaceActivity main;
    View speech;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBackend();
        AsrV1Process.start();
        main = TestSupport.openMain();
        speech = main.findViewById(R.id.speech_input);
    }

    void grantAndSwitch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.swich_button).performClick();
        assertTrue(speech.isShown());
    }

    void touch(int action, float y) {
        // The touch is at x 50 and the given y. Moving from 500 to 480 stays inside the cancel
        // distance, and moving to 250 goes past it.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
        speech.dispatchTouchEvent(e);
        e.recycle();
        // Idling the main looper runs the posted UI work, such as the dialog text and its closing,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses speech_input, waits until the microphone gave all its reads, slides to y and releases. */
    void speak(int reads, int sample, float y) throws InterruptedException {
        speak(new Mic(reads, sample), y);
    }

    void speak(Mic mic, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 500);
        Dialog audio = ShadowDialog.getLatestDialog();
        assertTrue(audio.isShowing());
        assertEquals(main.getString(R.string.activity44), ((TextView) audio.findViewById(R.id.audio_nofity)).getText().toString());
        // The release must not come before every read was consumed, or the byte counts in the
        // expected text would change.
        assertTrue("recording", mic.drained.await(10, TimeUnit.SECONDS));
        touch(MotionEvent.ACTION_MOVE, y);
        touch(MotionEvent.ACTION_UP, y);
        assertFalse(audio.isShowing());
        // The Mic is lifted only after the release, so the blocked read returns end once the
        // recording has been stopped.
        mic.lifted = true;
    }

    int bubbles() {
        return ((ListView) main.findViewById(R.id.chat_listview)).getAdapter().getCount();
    }

    /** Waits for two more bubbles after the first before: the recognised text and its translation; returns the text. */
    String recognisedAndTranslated(int before) {
        ListAdapter chat = ((ListView) main.findViewById(R.id.chat_listview)).getAdapter();
        TestSupport.idleUntil("the translation", () -> chat.getCount() >= before + 2);
        ChatMsgEntity said = (ChatMsgEntity) chat.getItem(before);
        ChatMsgEntity reply = (ChatMsgEntity) chat.getItem(before + 1);
        // The recognised text is the sent bubble, msgType false, and its translation is the
        // received one, msgType true.
        assertFalse(said.getMsgType());
        assertTrue(reply.getMsgType());
        // The translation must equal the recognised text once its ASCII commas are turned back
        // into full-width ones.
        assertEquals(said.getText(), reply.getText().replace(",", "，"));
        return said.getText();
    }

    @Test
    public void holdToSpeakRecognisesOnBothEnginesAndTranslates() throws Exception {
        grantAndSwitch();
        int before = bubbles();
        speak(2, 1000, 480); // 中文-简体: engine v1
        // 2 reads of 48000 bytes give 96000 bytes, and the mean of a constant 1000 is 1000.
        assertEquals("语音96000字节，平均幅度1000", recognisedAndTranslated(before));
        main.findViewById(R.id.exchange).performClick();
        speak(3, -700, 480); // 英语-美: engine v2
        // After the swap the source is 英语-美. 3 reads give 144000 bytes, and the mean absolute
        // value of -700 is 700.
        assertEquals("语音144000字节，平均幅度700", recognisedAndTranslated(before + 2));
    }

    @Test
    public void aReadFailingOnTheReleasedRecorderStillEndsTheUtteranceOnBothEngines() throws Exception {
        grantAndSwitch();
        int before = bubbles();
        for (int sample : new int[] {1000, -700}) { // 中文-简体: engine v1, then 英语-美: engine v2
            Mic mic = new Mic(2, sample);
            mic.end = AudioRecord.ERROR_INVALID_OPERATION; // what a read gives once the recorder is released
            speak(mic, 480);
            // The error that the last read returns must still end the utterance, so both engines
            // report the full 96000 bytes.
            assertEquals("语音96000字节，平均幅度" + Math.abs(sample), recognisedAndTranslated(before));
            main.findViewById(R.id.exchange).performClick();
            // Each round adds two bubbles: the recognised text and its translation.
            before += 2;
        }
    }

    @Test
    public void withoutMicrophonePermissionVoiceModeAsksAndTouchGivesNotice() {
        // Without RECORD_AUDIO granted, switching to voice mode asks for the permission and shows
        // a prompt.
        main.findViewById(R.id.swich_button).performClick();
        assertTrue(speech.isShown());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(main.getString(R.string.prompt_to_open_microphone_permissions),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Pressing without the permission shows dialog_microphone instead of recording.
        touch(MotionEvent.ACTION_DOWN, 500);
        assertEquals(main.getString(R.string.dialog_microphone),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void slideUpPastCancelDistanceDiscards() throws Exception {
        grantAndSwitch();
        int before = bubbles();
        Mic mic = new Mic(2, 1500);
        touch(MotionEvent.ACTION_DOWN, 500);
        assertTrue(mic.drained.await(10, TimeUnit.SECONDS));
        touch(MotionEvent.ACTION_MOVE, 250);
        Dialog audio = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.activity43), ((TextView) audio.findViewById(R.id.audio_nofity)).getText().toString());
        touch(MotionEvent.ACTION_UP, 250);
        mic.lifted = true;
        assertFalse(audio.isShowing());
        // The test waits about 1.5 s so that any answer from the cancelled recording would have
        // arrived and shown up in the count.
        long end = System.currentTimeMillis() + 1500; // the stand-in answers within milliseconds
        TestSupport.idleUntil("a while", () -> System.currentTimeMillis() > end);
        assertEquals(before, bubbles());
        // the next press is not cancelled
        speak(1, 300, 500);
        // 1 read gives 48000 bytes, and this answer shows that the earlier cancel was not carried
        // over to this press.
        assertEquals("语音48000字节，平均幅度300", recognisedAndTranslated(before));
    }

    @Test
    public void v2RecordingReachingThirtySecondsGivesTimeoutNotice() throws Exception {
        grantAndSwitch();
        main.findViewById(R.id.exchange).performClick();
        int before = bubbles();
        // With Integer.MAX_VALUE reads, the Mic never runs dry, so the recording can end only
        // through the app's time limit.
        new Mic(Integer.MAX_VALUE, 100);
        touch(MotionEvent.ACTION_DOWN, 500);
        TestSupport.idleUntil("the timeout notice",
                () -> main.getString(R.string.record_timeout).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog closes on the timeout itself, without any release.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // what came before the read crossing 30 s (960000 bytes) is recognised
        assertEquals("语音912000字节，平均幅度100", recognisedAndTranslated(before));
        // A release that comes after the timeout has already ended the recording.
        touch(MotionEvent.ACTION_UP, 500);
    }

    @Test
    public void noServerGivesConnectFailedAndClosesDialog() {
        for (String engine : new String[] {"v1", "v2"}) {
            // The client points at port 1 on the loopback address, where this test expects to find
            // no server, so connecting fails for both engines.
            socketIOClient client = new socketIOClient(main, "http://127.0.0.1:1", "ws://127.0.0.1:1/asr");
            client.setRecordingCallback(main);
            main.showAudioDialog();
            // The toast is cleared so that the assertion below sees only this round's notice.
            ShadowToast.reset();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            client.startRecord(main, "zh-CN", engine);
            TestSupport.idleUntil("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("网络状态不佳，请稍后尝试", ShadowToast.getTextOfLatestToast());
        }
    }
}
