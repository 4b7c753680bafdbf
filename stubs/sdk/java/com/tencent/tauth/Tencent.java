// Stand-in for the QQ SDK's Tencent class (com.tencent.tauth), which no registry serves; written from the app's
// callers. A share hands the Bundle's title and summary to the QQ app by a plain ACTION_SEND text intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.tencent.mobileqq");
        intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
        intent.putExtra(Intent.EXTRA_TEXT, params.getString("summary"));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ not found", e.getMessage()));
            return;
        }
        listener.onComplete(intent);
    }

    // The share above reports at once and starts nothing for a result; a result that still arrives is passed on.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != 10100 || listener == null) return false;
        handleResultData(data, listener);
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) return;
        if (data == null) listener.onCancel();
        else listener.onComplete(data.getExtras());
    }
}
