/*
 * Relaunches the main screen when this app itself has just been updated, and ignores replace
 * broadcasts for other packages.
 */
package com.selnelix.itranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String ownPackage = context.getPackageName();
        // The intent data is expected to be a package URI; its scheme-specific part is the package
        // name.
        String changedPackage = intent.getData().getSchemeSpecificPart();
        if(action.equals(Intent.ACTION_PACKAGE_REPLACED) && changedPackage.equals(ownPackage)){
            Intent launchIntent = new Intent(context, MainActivity.class);
            // Needed because a receiver's context is not an activity, so the launch needs its own
            // task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

        }
    }
}
