/*
 * Drives the signed-in main screen through its drawer items and checks where each settings or
 * about path leads: a language choice that relaunches the app, update prompts, the relaunch after
 * the package is replaced, the complaint form, and the about, notice and QR screens. setUp runs
 * before each test, resets the Backend and the app's static state, and gives the test user a name.
 * Most tests then open the main screen with TestSupport.openMain and follow each started activity
 * in turn with TestSupport.follow. The looper clock only moves when a test calls
 * TestSupport.later, so delayed work such as the start-up update check runs only when a test
 * advances time.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** App language, update check, relaunch after update, complaint, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {
    @Before
    public void setUp() {
        TestSupport.freshBackend();
        Backend.user(TestSupport.TEL).name = "张三"; // keeps the profile dialog from opening by itself
    }

    @Test
    public void languageChoiceRestartsTheAppInThatLanguage() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain(); // the system language (English) on first start
        // Checks the English label before the switch, so the Chinese label later shows that the
        // relaunch changed the language.
        assertEquals("Send", text(main, R.id.chat_btn_send));
        // Row 0 of the language list, which the stored locale checked next shows to be zh-CN.
        main = chooseLanguage(main, 0);
        // The choice is stored under key local in the yuntrans preferences, the same file and key
        // StartAndSignInTest reads on first launch.
        assertEquals("zh-CN", RuntimeEnvironment.getApplication().getSharedPreferences("yuntrans", 0).getString("local", ""));
        assertEquals("发送", text(main, R.id.chat_btn_send));
        // chooseLanguage returns a new main screen, and row 1 brings its label back to English.
        assertEquals("Send", text(chooseLanguage(main, 1), R.id.chat_btn_send));
    }

    @Test
    public void updateCheckOffersTheDownloadAtStartAndFromTheDrawer() throws Exception {
        // Makes the Backend report a version newer than the app's 1.0.10, so both the automatic
        // check and the drawer check find an update.
        Backend.setLatestVersion("9.9.9");
        MainInterfaceActivity main = TestSupport.openMain();
        TestSupport.later(3000); // the check after the main screen opens offers it by itself
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(atStart).getMessage().toString().contains("9.9.9"));
        // Dismissed so the drawer check's dialog can be told apart from it; assertNotSame below
        // needs a second dialog to have been built.
        atStart.dismiss();
        storageGranted();
        TestSupport.drawerItem(main, R.id.nav_3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(atStart, dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("9.9.9"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper without moving the clock, so the started
        // activity is recorded before it is read.
        TestSupport.later(0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Backend.DOWNLOAD_URL, view.getDataString());
    }

    @Test
    public void updateCheckWhenCurrentIsQuietAtStartAndSaysSoFromTheDrawer() throws Exception {
        // No newer version is set here, so the checks below expect the app to count as current.
        MainInterfaceActivity main = TestSupport.openMain();
        TestSupport.later(3000);
        // This uses the same 3000 ms wait as the offer test, yet neither a dialog nor a toast
        // appears, so the automatic check stays silent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        storageGranted();
        TestSupport.drawerItem(main, R.id.nav_3);
        // Only the drawer check tells the user, with the cls_update_current toast and still no
        // dialog.
        assertEquals(main.getString(R.string.cls_update_current), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void replacingThisPackageRelaunchesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // the receiver the manifest registers (Robolectric's filter keeps only its action)
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_REPLACED)).get(0);
        // A replacement of another package must not relaunch, so the receiver has to compare the
        // intent's package URI with its own package name.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertNull(shadowOf(app).getNextStartedActivity());
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        // Only the app's own package name leads to a start of MainActivity, the launcher's routing
        // screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void complaintNeedsATitleThenThanksAndCloses() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        TestSupport.drawerItem(main, R.id.complaint);
        complaintActivity complaint = TestSupport.follow(main, complaintActivity.class);
        Button post = complaint.findViewById(R.id.fb_post_bt);
        // Posting with an empty title shows the activity18 toast and leaves the form open.
        post.performClick();
        assertEquals(complaint.getString(R.string.activity18), ShadowToast.getTextOfLatestToast());
        assertFalse(complaint.isFinishing());
        ((TextView) complaint.findViewById(R.id.fb_text1)).setText("噪音");
        // Once a title is entered, the post button's text colour is black, checked before posting.
        assertEquals(Color.BLACK, post.getCurrentTextColor());
        post.performClick();
        // login13 is the same string the sign-in screens show when a code is sent; here it follows
        // a successful post, and the screen finishes.
        assertEquals(complaint.getString(R.string.login13), ShadowToast.getTextOfLatestToast());
        assertTrue(complaint.isFinishing());
    }

    @Test
    public void aboutShowsVersionPrivacyNoticeAndQrCode() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        // other_btn is a first way into introActivity, followed here only to confirm it; the
        // drawer's nav_5 is then checked as a second way in.
        main.findViewById(R.id.other_btn).performClick();
        TestSupport.follow(main, introActivity.class);
        TestSupport.drawerItem(main, R.id.nav_5);
        introActivity about = TestSupport.follow(main, introActivity.class);
        // The leading space is part of the label, and 1.0.10 matches the version MainActivity
        // shows on start.
        assertEquals(" v1.0.10", text(about, R.id.ab_version));
        about.findViewById(R.id.privacy_protected).performClick();
        noticeActivity notice = TestSupport.follow(about, noticeActivity.class);
        assertEquals(notice.getString(R.string.lay2_notice), text(notice, R.id.textView4));
        // A tap anywhere on the notice layout closes the notice.
        notice.findViewById(R.id.notice_layout).performClick();
        assertTrue(notice.isFinishing());
        // show_code2 opens a plain Dialog rather than an AlertDialog, so ShadowDialog is queried;
        // tapping the QR image dismisses it.
        about.findViewById(R.id.show_code2).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        qr.findViewById(R.id.qr_show).performClick();
        assertFalse(qr.isShowing());
    }

    /**
     * Opens the language settings from nav_8, picks a row, then follows the chain the choice
     * starts: settings starts MainActivity, which routes again to a new MainInterfaceActivity that
     * the caller must use from then on.
     */
    private static MainInterfaceActivity chooseLanguage(MainInterfaceActivity main, int row) {
        TestSupport.drawerItem(main, R.id.nav_8);
        LanguageSettingsActivity settings = TestSupport.follow(main, LanguageSettingsActivity.class);
        ListView list = settings.findViewById(R.id.lan_listview);
        // The row view is built from the adapter so the click does not depend on which children
        // the list has laid out; row also serves as the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return TestSupport.follow(TestSupport.follow(settings, MainActivity.class), MainInterfaceActivity.class);
    }

    /** The storage access nav_3 asks for first, as a user who granted it; Robolectric has no external volume. */
    private static void storageGranted() {
        // Registers an external directory so code that looks for external storage finds one.
        ShadowEnvironment.addExternalDir("sdcard");
        // Grants all three storage permissions, covering both the older read and write pair and
        // the all-files access that newer Android versions use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /**
     * Fails with a ClassCastException or NullPointerException, not an assertion, if the id is
     * missing or the view is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
