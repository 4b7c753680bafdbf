package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Backend;

/** Shared steps of the tests: the in-process stand-in backend, looper idling, a signed-in start. */
final class TestSupport {
    static final String TEL = "13800138000";

    private TestSupport() {}

    /** Starts the stand-in (once per JVM), empties it and the app's process-wide state. */
    static void freshBackend() {
        Backend.start();
        Backend.reset();
        MainInterfaceActivity.allDatas.clear();
        MainInterfaceActivity.historyDatas.clear();
        MainInterfaceActivity.cookie = null;
        MainInterfaceActivity.languageParams = null;
        MainActivity.language_datas = null;
    }

    /** Runs the main looper (without moving the clock) until cond holds; Volley answers arrive there. */
    static void idleUntil(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Moves the main looper's clock on, running what was posted for that time. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the activity that from starts next, checks its class and brings it up. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent[] next = new Intent[1];
        idleUntil("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Signs user in over HTTP (code read from the stand-in, as a user reads the SMS) and keeps the cookie as the app does. */
    static void signIn(String user) throws Exception {
        get("http://translate-service.example/api/getcode/" + user);
        HttpURLConnection c = (HttpURLConnection) new URL("http://translate-service.example/api/msglogin/" + user
                + "/" + Backend.lastCode(user)).openConnection();
        assertEquals(200, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        new FileService(RuntimeEnvironment.getApplication()).saveCookie(cookie);
    }

    static void get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    /** Picks a drawer item as a user does: the menu button opens the drawer, then the item is chosen. */
    static void drawerItem(MainInterfaceActivity main, int item) {
        main.findViewById(R.id.menu).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** A signed-in start from the launcher: MainActivity routes to the main screen, which loads its languages. */
    static MainInterfaceActivity openMain() throws Exception {
        signIn(TEL);
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainInterfaceActivity main = follow(start, MainInterfaceActivity.class);
        idleUntil("the language parameters", () -> MainInterfaceActivity.languageParams != null
                && ((android.widget.ListView) main.findViewById(R.id.chat_listview)).getAdapter() != null);
        assertTrue(main.findViewById(R.id.chat_listview).isShown());
        return main;
    }
}
