package com.selnelix.itranslation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pkname = context.getPackageName();
        String pkName = intent.getData().getSchemeSpecificPart();
        // Reacts only when this app's own package is replaced, so an update relaunches the main
        // screen.
        if(action.equals(Intent.ACTION_PACKAGE_REPLACED) && pkName.equals(pkname)){
            Intent intent2 = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver context.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);

        }
    }
}
