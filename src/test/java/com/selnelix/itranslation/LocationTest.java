/*
 * Checks how the sign-in screen chooses between the domestic and the international server from the
 * device location. The choice is stored in the yuntrans preferences as China_serve, and
 * haveLocation marks that a choice has been made. consent() walks the first-run privacy and
 * location dialogs and answers the permission request. Tests then feed locations through
 * ShadowLocationManager, as a last known location, a simulated new location, or a provider-change
 * broadcast. The last test checks that the start screen refuses an international choice made while
 * located in China and returns to sign-in.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The server chosen by location on the sign-in screen, and the mismatch check at start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app writes, read directly to see which server was chosen.
     */
    private final SharedPreferences sp = app.getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Broadcast when location providers change, for example when GPS is switched on; the sign-in
     * screen listens for it while it is alive.
     */
    private final Intent gpsSwitch = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);

    @Test
    public void consentInChinaChoosesTheDomesticServer() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(25.04, 102.71));
        ActivityController<LoginActivity> login = consent(PackageManager.PERMISSION_GRANTED);
        // A last known location inside China sets the domestic flag at once and marks the location
        // as known.
        assertTrue(sp.getBoolean("China_serve", false));
        assertTrue(sp.getBoolean("haveLocation", false));
        assertTrue(shadowOf(app).hasReceiverForIntent(gpsSwitch));
        login.destroy();
        // The receiver must be gone once the sign-in screen is destroyed.
        assertFalse(shadowOf(app).hasReceiverForIntent(gpsSwitch));
    }

    @Test
    public void fixOutsideChinaChoosesTheInternationalServer() {
        consent(PackageManager.PERMISSION_GRANTED); // no last known location: one fix is asked for
        assertFalse(sp.getBoolean("haveLocation", false));
        // The new location is delivered through the looper, hence later(0) before the flags are
        // read.
        locations.simulateLocation(at(48.85, 2.35));
        TestSupport.later(0);
        // Reading with a default of true proves that false was actually stored.
        assertFalse(sp.getBoolean("China_serve", true));
        assertTrue(sp.getBoolean("haveLocation", false));
    }

    @Test
    public void serverFollowsMainlandChinasBorderNotARectangle() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.90, 116.40));
        consent(PackageManager.PERMISSION_GRANTED);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Points inside and outside the mainland border; several outside points fall within the
        // latitude and longitude box that spans China, so a rectangle test would place them
        // wrongly.
        double[][] inside = {{39.90, 116.40}, {45.75, 126.63}, {43.83, 87.62}, {29.65, 91.11}, {25.04, 102.71},
                {23.13, 113.26}, {31.23, 121.47}};
        double[][] outside = {{37.57, 126.98}, {39.02, 125.75}, {47.90, 106.90}, {28.60, 77.20}, {27.70, 85.30},
                {21.00, 105.80}, {43.25, 76.90}, {25.03, 121.56}};
        for (double[][] cities : new double[][][]{inside, outside}) {
            for (double[] city : cities) {
                locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(city[0], city[1]));
                app.sendBroadcast(gpsSwitch); // GPS switched on: located again
                TestSupport.later(0);
                // The default is the opposite of the expected value, so an absent key fails too;
                // the message names the point.
                assertEquals(city[0] + "," + city[1], cities == inside, sp.getBoolean("China_serve", cities != inside));
            }
        }
    }

    @Test
    public void refusedPermissionFallsBackToTheDomesticServer() {
        // False is stored first so the test shows that refusal writes true, not that the default
        // is read.
        sp.edit().putBoolean("China_serve", false).apply();
        consent(PackageManager.PERMISSION_DENIED);
        assertTrue(sp.getBoolean("China_serve", false));
        assertTrue(sp.getBoolean("haveLocation", false));
    }

    @Test
    public void internationalServerChosenInChinaSendsBackToSignIn() {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(25.04, 102.71));
        LoginActivity login = consent(PackageManager.PERMISSION_GRANTED).get();
        login.findViewById(R.id.service_status).performClick();
        // Item 1 of the server dialog is the international service.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("国际版服务", ((TextView) login.findViewById(R.id.service_status)).getText().toString());
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("请重新登录切换服务", ShadowToast.getTextOfLatestToast());
        // The start screen shows the toast and starts sign-in later: nothing has started at 1900
        // ms, and sign-in has started by 2000 ms.
        TestSupport.later(1900);
        assertNull(shadowOf(start).getNextStartedActivity());
        TestSupport.later(100);
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** A first sign-in screen: agree to privacy, then to location; the system asks for the permission and grant answers. */
    private ActivityController<LoginActivity> consent(int grant) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // Agreeing to privacy and then confirming the location dialog is what leads to the
        // permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.pr_bt_agree).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.later(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The permission is granted in the shadow application only when grant says so, then the
        // answer is delivered by hand, since Robolectric shows no system prompt.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked.requestedPermissions);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        shadowOf(login).getNextStartedActivity(); // the system's permission screen
        return controller;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
