/*
 * Shows the text from the "text" extra in large type, with a back button and a share button.
 */
package com.selnelix.itranslation;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Shows the "text" extra in large type and offers sharing it (shareToApps).
 */
public class bigTextViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String local = preferences.getString("local", "");
        // A non-empty "local" language tag overrides the app locale before setContentView, so the
        // layout's strings are inflated in that language; an empty or absent value keeps the
        // system locale.
        if (local != null && local.length() > 0) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        setContentView(R.layout.big_text_layout);

        // text is null when the extra is missing; it is then shown and shared as null.
        final String text = getIntent().getStringExtra("text");
        ((TextView) findViewById(R.id.big_text)).setText(text);

        // Closing uses fade_out while do_not_move holds the screen underneath in place.
        findViewById(R.id.big_text_back).setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.do_not_move, R.anim.fade_out);
        });
        findViewById(R.id.big_text_share).setOnClickListener(v -> {
            View view = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
            new shareToApps(this, view, text);
        });
    }
}
