/*
 * Starts whichever activity the manifest names as launcher, resolved through the package manager
 * as a real launch would be, and checks the version text it shows. The backend is reset first, as
 * in the other tests.
 */
package com.selnelix.itranslation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherFromManifestShowsVersion() throws Exception {
        TestSupport.freshBackend();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass stops with an exception if the launcher component is not an Activity.
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        assertEquals("1.0.10", ((TextView) start.findViewById(R.id.version_show)).getText().toString());
    }
}
