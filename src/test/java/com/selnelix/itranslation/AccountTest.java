/*
 * Drives profile editing, feedback and sign-out through the real activities under Robolectric,
 * with the Backend class holding the server side in process. Each test starts from
 * TestSupport.freshBackend; most open the main screen signed in as TestSupport.TEL, then wait with
 * idleUntil or move the clock with later, because dialogs, toasts and finishing follow
 * asynchronous requests. Results are checked both on screen (toasts, dialog fields, the login
 * line) and in Backend's stored users and feedback.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Profile, feedback, sign-out, against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the profile dialog (it opens once /api/getdetail answered). */
    private static AlertDialog profile() {
        AlertDialog[] d = new AlertDialog[1];
        // Polls until a showing dialog holds dialog_editText1, which tells the profile apart from
        // other alert dialogs such as the confirmation question.
        TestSupport.idleUntil("the profile", () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && d[0].isShowing() && d[0].findViewById(R.id.dialog_editText1) != null);
        return d[0];
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void header(MainInterfaceActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_main).performClick();
    }

    @Test
    public void profileOpensByItselfWithoutNameIsSavedAndReadBack() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        // Without a name the login line reads the phone number followed by the not-set text.
        assertEquals(TestSupport.TEL + "，" + main.getString(R.string.dialog_not_setted),
                ((TextView) main.findViewById(R.id.login_text)).getText().toString());
        // Moves time 2 s forward, when a profile without a name opens with no click.
        TestSupport.later(2000);
        AlertDialog d = profile();
        assertEquals(TestSupport.TEL, text(d, R.id.dialog_tel));

        ((TextView) d.findViewById(R.id.dialog_editText1)).setText("张三");
        // A save with only the name filled is refused with activity66 and the dialog stays open,
        // so company and email are needed as well.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.activity66), toast());
        assertTrue(d.isShowing());

        ((TextView) d.findViewById(R.id.dialog_editText2)).setText("云岭公司");
        ((TextView) d.findViewById(R.id.dialog_editText3)).setText("zs@example.com");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("saved", () -> main.getString(R.string.activity67).equals(toast()));
        Backend.User u = Backend.user(TestSupport.TEL);
        // The saved values are read from Backend's user record, not from the screen.
        assertEquals("张三 云岭公司 zs@example.com", u.name + " " + u.company + " " + u.email);

        header(main);
        AlertDialog again = profile();
        // The header opens a new profile dialog, titled activity64 and filled with the values just
        // saved.
        assertTrue(again != d);
        assertEquals(main.getString(R.string.activity64), text(again, R.id.dialog_titlle));
        assertEquals("张三", text(again, R.id.dialog_editText1));
        assertEquals("云岭公司", text(again, R.id.dialog_editText2));
        assertEquals("zs@example.com", text(again, R.id.dialog_editText3));
    }

    @Test
    public void profileWithNameStaysShutAndAsksFirst() throws Exception {
        Backend.user(TestSupport.TEL).name = "李四";
        Backend.user(TestSupport.TEL).company = "云岭公司";
        MainInterfaceActivity main = TestSupport.openMain();
        assertEquals(TestSupport.TEL + "，李四", ((TextView) main.findViewById(R.id.login_text)).getText().toString());
        TestSupport.later(3000); // past the 2 s after which a profile without a name opens by itself

        header(main);
        // With a name already set, the header first asks a question titled activity41; the profile
        // opens only after the positive answer and a looper pass.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.activity41), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.later(0);
        AlertDialog d = profile();
        assertEquals("李四 云岭公司", text(d, R.id.dialog_editText1) + " " + text(d, R.id.dialog_editText2));
        assertEquals(main.getString(R.string.activity65), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ((TextView) d.findViewById(R.id.dialog_editText2)).setText("");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // a named profile saves without the completeness check
        TestSupport.idleUntil("saved", () -> main.getString(R.string.activity67).equals(toast()));
        assertEquals("", Backend.user(TestSupport.TEL).company);
        // Exactly one profile dialog was shown in this test, so it did not also open by itself
        // after the delay.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(x -> x.findViewById(R.id.dialog_editText1) != null).count());
    }

    @Test
    public void feedbackFromTheDrawerIsStored() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        // nav_4 leads to feedbackActivity, where an empty submit is refused at once with
        // activity18.
        TestSupport.drawerItem(main, R.id.nav_4);
        feedbackActivity fb = TestSupport.follow(main, feedbackActivity.class);
        fb.findViewById(R.id.fb_post_bt).performClick();
        assertEquals(fb.getString(R.string.activity18), toast());

        ((TextView) fb.findViewById(R.id.fb_text1)).setText("发音");
        ((TextView) fb.findViewById(R.id.fb_text2)).setText("男声太快");
        fb.findViewById(R.id.fb_post_bt).performClick();
        // The activity finishes once the feedback is stored, so waiting for isFinishing waits for
        // the round trip.
        TestSupport.idleUntil("stored", fb::isFinishing);
        assertEquals(fb.getString(R.string.activity20), toast());
        Map<String, Object> stored = Backend.feedback().get(0);
        assertEquals(TestSupport.TEL + " 发音 男声太快", stored.get("user") + " " + stored.get("title") + " " + stored.get("content"));
    }

    @Test
    public void feedbackWithoutSessionSaysWhyAndStaysOpen() {
        // Built directly without openMain, so no sign-in happens; the server's reason 请先登录 is
        // appended to activity19.
        feedbackActivity fb = Robolectric.buildActivity(feedbackActivity.class).setup().get();
        ((TextView) fb.findViewById(R.id.fb_text1)).setText("发音");
        fb.findViewById(R.id.fb_post_bt).performClick();
        TestSupport.idleUntil("the refusal", () -> toast() != null);
        assertEquals(fb.getString(R.string.activity19) + "请先登录", toast());
        assertTrue(!fb.isFinishing() && Backend.feedback().isEmpty());
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        MainInterfaceActivity main = TestSupport.openMain();
        TestSupport.drawerItem(main, R.id.nav_6);
        // Confirms the question raised by nav_6; later(0) runs the queued work so LoginActivity is
        // started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.later(0);
        TestSupport.follow(main, LoginActivity.class);
        TestSupport.idleUntil("signed out", () -> main.getString(R.string.activity40).equals(toast()));
        assertEquals("", new FileService(main).getCookie()); // the ended session's cookie is not written back
        // Also checks that the start route now leads to LoginActivity, not only the screen just
        // opened.
        assertEquals(LoginActivity.class.getName(), StartAndSignInTest.route().getComponent().getClassName());
    }
}
