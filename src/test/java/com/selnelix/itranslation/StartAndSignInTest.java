/*
 * Exercises the launcher's routing and the phone and mail sign-in screens against the in-process
 * Backend, which hands out codes that tests read with Backend.lastCode, the way a user reads a
 * message. MainActivity routes to the login screen while no session is saved, and to the main
 * screen once a sign-in has saved the cookie, so route() is called before and after signing in.
 * The login screens are driven by typing and clicking, and click always runs the main looper once
 * so that posted toasts and countdown ticks are applied before any assertion. Network answers
 * arrive asynchronously, so most checks poll with TestSupport.idleUntil for the expected toast.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Start and route, phone sign-in, mail sign-in, against the in-process stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {
    /**
     * The Robolectric application of the current test, used for preferences, the clipboard and the
     * files directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshBackend();
    }

    /** Starts MainActivity and waits (moving the clock: the login route waits 2 s) for the screen it routes to. */
    static Intent route() {
        // setup() runs create, start and resume, so MainActivity's routing begins here.
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("the route", () -> {
            // idleUntil never moves the clock itself, so each poll advances it by 100 ms to let
            // the delayed route fire.
            TestSupport.later(100);
            // peek leaves the intent in place for the getNextStartedActivity call below.
            return shadowOf(start).peekNextStartedActivity() != null;
        });
        return shadowOf(start).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        // The same yuntrans file in which the app stores its locale and its server choice.
        return app.getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * later(0) applies what the click posted without moving any timers, so countdowns stay where
     * the test puts them.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.later(0);
    }

    /** The label's line fits the button's drawn background, between its top and bottom insets. */
    private static void assertLabelFits(Button view) {
        // The cast fails if the layout's button is not a MaterialButton, whose top and bottom
        // insets shrink the background it draws.
        MaterialButton button = (MaterialButton) view;
        Paint.FontMetricsInt line = button.getPaint().getFontMetricsInt();
        // Compares the full font line with the height left after both insets; for example, a 48 px
        // button with 6 px insets leaves 36 px, so a 40 px line would fail.
        assertTrue(button.getText() + " is cut off",
                line.bottom - line.top <= button.getHeight() - button.getInsetTop() - button.getInsetBottom());
    }

    @Test
    public void startRoutesToLoginWithoutSessionAndToMainWithOne() throws Exception {
        // With no saved session the route goes to login, and the first launch has stored the
        // system locale, which is English by default under Robolectric.
        assertEquals(LoginActivity.class.getName(), route().getComponent().getClassName());
        assertEquals("en", prefs().getString("local", ""));
        // The first key is 配置, so the map keeps that entry ahead of the language names.
        assertEquals("配置", MainActivity.language_datas.keySet().iterator().next());
        assertTrue(MainActivity.language_datas.containsKey("中文-简体"));

        // Saves a session cookie through the app's FileService, after which the same route reaches
        // the main screen.
        TestSupport.signIn(TestSupport.TEL);
        Intent main = route();
        assertEquals(MainInterfaceActivity.class.getName(), main.getComponent().getClassName());
        // The extras carry the profile: no real name set yet, the user's appkey, the phone number
        // as user name, and isEmail false, where the default of true makes that last check
        // meaningful.
        assertEquals("未设置", main.getStringExtra("realName"));
        assertEquals(Backend.user(TestSupport.TEL).appkey, main.getStringExtra("appKey"));
        assertEquals(TestSupport.TEL, main.getStringExtra("userName"));
        assertFalse(main.getBooleanExtra("isEmail", true));
    }

    @Test
    @Config(qualifiers = "zh")
    public void firstLaunchTakesTheSystemLanguageOnceOnly() {
        // With the zh qualifier the system language is Chinese, which the first launch stores as
        // zh-CN.
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("zh-CN", prefs().getString("local", ""));
        assertEquals("1.0.10", ((TextView) first.findViewById(R.id.version_show)).getText().toString());
        prefs().edit().putString("local", "en").apply(); // chosen later in the language settings
        // A second launch must keep the later choice rather than read the system language again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("en", prefs().getString("local", ""));
    }

    @Test
    public void phoneSignInFromPrivacyToMainKeepsTheCookie() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The privacy dialog opens on start and must be agreed to before the server question
        // appears.
        ShadowDialog.getLatestDialog().findViewById(R.id.pr_bt_agree).performClick();
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        location.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // give up: domestic server
        // Runs the toast and the preference write that the negative button posts.
        TestSupport.later(0);
        assertEquals("默认使用国内版服务", toast());
        assertTrue(prefs().getBoolean("China_serve", false));
        assertEquals("国内版服务", ((TextView) login.findViewById(R.id.service_status)).getText().toString());

        // Login with an empty number shows login9.
        click(login, R.id.button_login);
        assertEquals(login.getString(R.string.login9), toast());

        type(login, R.id.editText_name, TestSupport.TEL);
        // Asking for a code sends the request and starts the button's countdown.
        click(login, R.id.get_Vcode);
        Button getCode = login.findViewById(R.id.get_Vcode);
        TestSupport.idleUntil("the code", () -> login.getString(R.string.login13).equals(toast()));
        TestSupport.later(1000);
        // One second after the code toast the label reads login11 followed by a count in the
        // fifties in brackets, and the button stays unclickable while it counts.
        assertTrue(getCode.getText().toString().matches(login.getString(R.string.login11) + "\\(5\\d\\)"));
        assertFalse(getCode.isClickable());
        assertLabelFits(getCode);

        // The clipboard text imitates the message, and the app is expected to pull the code out of
        // it into the code field.
        String code = Backend.lastCode(TestSupport.TEL);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("sms", "您的验证码是" + code + "，5分钟内有效"));
        // Checked right after the clip is set, so the app's clipboard listener must fill the field
        // during setPrimaryClip.
        assertEquals(code, ((TextView) login.findViewById(R.id.editText_code)).getText().toString());

        click(login, R.id.button_login);
        // A one-element array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        TestSupport.idleUntil("the main screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainInterfaceActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(TestSupport.TEL, next[0].getStringExtra("userName"));
        assertEquals(login.getString(R.string.login7), toast());
        // The cookie file holds the Set-Cookie value, beginning with session=.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "cookie.txt").toPath())).startsWith("session="));
        // Once signed in, a new launch routes straight to the main screen.
        assertEquals(MainInterfaceActivity.class.getName(), route().getComponent().getClassName());

        // Moving on a full minute ends the countdown, and the button is clickable again with its
        // login4 label.
        TestSupport.later(60_000);
        assertEquals(login.getString(R.string.login4), getCode.getText().toString());
        assertTrue(getCode.isClickable());
    }

    @Test
    public void phoneSignInNoticesAndServerChoice() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.get_Vcode);
        // Asking for a code with an empty number shows login12.
        assertEquals(login.getString(R.string.login12), toast());

        type(login, R.id.editText_name, TestSupport.TEL);
        type(login, R.id.editText_code, "123456");
        // A code typed before any was requested is answered with the
        // please_get_the_verification_code_first message.
        click(login, R.id.button_login);
        TestSupport.idleUntil("no code asked", () -> login.getString(R.string.please_get_the_verification_code_first).equals(toast()));

        click(login, R.id.get_Vcode);
        TestSupport.idleUntil("the code", () -> login.getString(R.string.login13).equals(toast()));
        // Picks a six-digit code that surely differs from the real one, so the login fails as a
        // wrong code.
        type(login, R.id.editText_code, Backend.lastCode(TestSupport.TEL).equals("000000") ? "000001" : "000000");
        click(login, R.id.button_login);
        TestSupport.idleUntil("wrong code", () -> login.getString(R.string.incorrect_verification_code).equals(toast()));
        // After the failure the login button is back to login6 and clickable, so the user can
        // retry.
        assertEquals(login.getString(R.string.login6), ((Button) login.findViewById(R.id.button_login)).getText().toString());
        assertTrue(login.findViewById(R.id.button_login).isClickable());

        // The server label opens a chooser; item 1 clears China_serve and shows the international
        // label.
        click(login, R.id.service_status);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(prefs().getBoolean("China_serve", true));
        assertEquals("国际版服务", ((TextView) login.findViewById(R.id.service_status)).getText().toString());
        // The minute lets the earlier countdown finish, so get_Vcode accepts another click.
        TestSupport.later(60_000);
        type(login, R.id.editText_name, "12345"); // malformed: the overseas server refuses to send
        click(login, R.id.get_Vcode);
        TestSupport.idleUntil("send failed", () -> login.getString(R.string.login16).equals(toast()));
        // A failed send gives the button back at once instead of leaving it counting down.
        assertTrue(login.findViewById(R.id.get_Vcode).isClickable());
        assertEquals(login.getString(R.string.login4), ((Button) login.findViewById(R.id.get_Vcode)).getText().toString());
    }

    @Test
    public void closedPhoneScreenStopsTakingCodesFromTheClipboard() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        type(login, R.id.editText_name, TestSupport.TEL);
        click(login, R.id.get_Vcode);
        TestSupport.idleUntil("the code", () -> login.getString(R.string.login13).equals(toast()));
        // After the screen is destroyed, a new clip must not reach the code field, which shows
        // that the clipboard listener goes with the screen.
        screen.pause().stop().destroy();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("sms", "验证码 123456"));
        assertEquals("", ((TextView) login.findViewById(R.id.editText_code)).getText().toString());
    }

    @Test
    public void mailSignInFromThePhoneScreen() throws Exception {
        LoginActivity phone = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // mail_login leaves the phone screen for LoginMailActivity.
        click(phone, R.id.mail_login);
        LoginMailActivity mail = TestSupport.follow(phone, LoginMailActivity.class);

        type(mail, R.id.editText_name, "user.example.com");
        // An address without @ gets please_enter_valid_email and the button stays clickable, so no
        // countdown started.
        click(mail, R.id.get_Vcode);
        assertEquals(mail.getString(R.string.please_enter_valid_email), toast());
        assertTrue(mail.findViewById(R.id.get_Vcode).isClickable());

        String address = "user@example.com";
        type(mail, R.id.editText_name, address);
        click(mail, R.id.get_Vcode);
        TestSupport.idleUntil("the mail code", () -> mail.getString(R.string.login13).equals(toast()));
        // The counting label must also fit on the mail screen's own button.
        assertLabelFits(mail.findViewById(R.id.get_Vcode));
        type(mail, R.id.editText_code, Backend.lastCode(address));
        click(mail, R.id.button_login);
        Intent[] next = new Intent[1];
        TestSupport.idleUntil("the main screen", () -> (next[0] = shadowOf(mail).getNextStartedActivity()) != null);
        assertEquals(MainInterfaceActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(address, next[0].getStringExtra("userName"));
        assertTrue(next[0].getBooleanExtra("isEmail", false));
        // The next launch routes with isEmail true, so the mail sign-in is remembered along with
        // the session.
        assertTrue(route().getBooleanExtra("isEmail", false));

        // A fresh mail screen, built directly, can switch back to phone sign-in with phone_login.
        LoginMailActivity again = Robolectric.buildActivity(LoginMailActivity.class).setup().get();
        click(again, R.id.phone_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
