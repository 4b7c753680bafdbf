package com.selnelix.itranslation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.sf.json.JSONObject;

/**
 * Compares the app's versionName with "version" in the configuration entry of the language list
 * (MainActivity.language_datas "配置") and offers the download from its "url" when that is newer.
 * fromDrawer: asked by the user, so it also says when the app is current.
 */
public class checkAPK {

    public checkAPK(final Context context, boolean fromDrawer) {
        JSONObject config = MainActivity.language_datas == null ? null : MainActivity.language_datas.get("配置");
        if (config == null || !config.containsKey("version")) return;
        final String latest = config.getString("version");
        final String url = config.optString("url", "");
        String current = MainActivity.getVerName(context);
        if (compare(latest, current) > 0) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.cls_update_title)
                    .setMessage(context.getString(R.string.cls_update_message, latest, current))
                    .setPositiveButton(R.string.cls_update_download, (dialog, which) ->
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                    .setNegativeButton(R.string.cls_cancel, null)
                    .show();
        } else if (fromDrawer) {
            Toast.makeText(context, R.string.cls_update_current, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares dotted version names part by part as numbers ("1.0.10" > "1.0.9").
     */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
