/*
 * Shows a complaint form with a title and a text field, after applying a saved locale. The post
 * button's text color doubles as its enabled state. A watcher on the title turns the button black
 * while the title has text and gray while it is empty, and the click handler reads that color
 * back. A click while black shows a notice and closes the screen without sending anything. A click
 * while gray only shows a notice.
 */
package com.selnelix.itranslation;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class complaintActivity extends AppCompatActivity {
    /**
     * Only onTextChanged acts, and s is the whole title after each edit, so deleting the last
     * character turns the button gray again.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                post.setTextColor(Color.BLACK);
            } else {
                post.setTextColor(Color.GRAY);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private EditText title;
    private EditText text;
    private Button post;
    private ImageButton back;
    private FileService fileService;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String local=preferences.getString("local","");
        // With the default empty string nothing changes and the device locale stays. Updating the
        // configuration before setContentView makes the inflated layout use the chosen locale's
        // strings.
        if (local != null && local.length() > 0) {
            resources = this.getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, metrics);
        }

        setContentView(R.layout.complaint);

        fileService = new FileService(this);

        title = findViewById(R.id.fb_text1);
        text = findViewById(R.id.fb_text2);

        back = findViewById(R.id.s_back_bt);
        post = findViewById(R.id.fb_post_bt);

        // Starting gray matches the empty title, since the watcher runs only on later edits.
        post.setTextColor(Color.GRAY);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() comes first so that overridePendingTransition sets the animation for
                // this screen as it leaves.
                complaintActivity.this.finish();
                complaintActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);//设置出栈动画
            }
        });

        title.addTextChangedListener(titleWatcher);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing against Color.BLACK works as a ready check because only the watcher
                // ever sets that color.
                if (post.getCurrentTextColor() == Color.BLACK) {
                    Toast.makeText(complaintActivity.this, getString(R.string.login13), Toast.LENGTH_SHORT).show();
                    complaintActivity.this.finish();
                } else {
                    Toast.makeText(complaintActivity.this, getString(R.string.activity18), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
