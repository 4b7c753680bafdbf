/*
 * Starts Backend, resolves the launcher activity through the package manager, builds it under
 * Robolectric and keeps following each activity the current screen starts, printing every screen's
 * name. When a screen starts nothing within the polling window, it is taken as the one reached:
 * the texts of its visible views, plus those of a dialog still showing, are gathered and printed.
 */
package com.selnelix.itranslation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;

/**
 * The README's start command (not a test: surefire runs it only when named): brings the stand-in backend up,
 * starts the launcher activity from the manifest under Robolectric, follows the screens it opens and prints
 * the one it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            // asSubclass stops with an exception at once if the started component is not an
            // Activity.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("screen: " + screen.getClass().getSimpleName());
            // Cleared before polling, so the while loop ends unless this screen starts another
            // activity.
            next = null;
            // Up to 100 rounds of TestSupport.later(100) plus a real 20 ms sleep, so work from
            // other threads can post back before the next started activity is read.
            for (int i = 0; i < 100 && next == null; i++) {
                TestSupport.later(100);
                Thread.sleep(20);
                next = shadowOf(screen).getNextStartedActivity();
            }
        }
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            texts.append("\n  [dialog]");
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        }
        System.out.println("reached " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View v, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!v.isShown()) return;
        // Empty texts are left out so that only visible wording is printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
