/*
 * Lets the user switch two boolean options, pronounce and autoSpeak, and returns them to the
 * caller. Both start from the launching intent's extras, false when absent, and each switch keeps
 * its value in a field. Each switch also colours its right (yes) and left (no) labels black or
 * gray to mark the active side. Leaving through the back key or the back button puts both flags
 * into the result intent with result code 1, so the caller reads them back. The saved locale is
 * applied before the layout is inflated, as in the other screens.
 */
package com.selnelix.itranslation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class settingActivity extends AppCompatActivity {

    private TextView setting_1, setting_2;
    private Switch pronounceSwitch, speakSwitch;
    private TextView pronounce_left_side, pronounce_right_side, speak_left_side, speak_right_side;
    private ImageButton back;

    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;

    Intent intent;

    private boolean pronounce, autoSpeak;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String location = preferences.getString("local", "");
        if(location != null && location.length() > 0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(location));
            resources.updateConfiguration(config, metrics);
        }
        setContentView(R.layout.settings);

        // The launching intent is reused as the result intent; without extras it is replaced by an
        // empty one, and both flags keep their false defaults.
        intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            pronounce = bundle.getBoolean("pronounce", false);
            autoSpeak = bundle.getBoolean("autoSpeak", false);
        } else intent = new Intent();

        setting_1 = findViewById(R.id.setting1);
        setting_1.setSelected(true); //使TextView可以左右环滚
        setting_2 = findViewById(R.id.setting2);
        setting_2.setSelected(true); //使TextView可以左右环滚

        back = findViewById(R.id.s_back_bt);
        pronounceSwitch = findViewById(R.id.switch1);
        speakSwitch = findViewById(R.id.switch2);
        // The switches are set before their listeners are attached, so restoring state fires no
        // handler; the starting label colours are set by hand just below.
        pronounceSwitch.setChecked(pronounce);
        speakSwitch.setChecked(autoSpeak);
        pronounce_left_side = findViewById(R.id.pronounce_left_side);
        pronounce_right_side = findViewById(R.id.pronounce_right_side);
        speak_left_side = findViewById(R.id.speak_left_side);
        speak_right_side = findViewById(R.id.speak_right_side);

        // Only the active side is turned black at start; the other side keeps its colour from the
        // layout until the first toggle sets it to gray.
        if (pronounce) pronounce_right_side.setTextColor(Color.BLACK); //设置选择YES的高亮
        else pronounce_left_side.setTextColor(Color.BLACK); //设置选择NO的高亮
        if (autoSpeak) speak_right_side.setTextColor(Color.BLACK); //设置选择YES的高亮
        else speak_left_side.setTextColor(Color.BLACK); //设置选择NO的高亮

        pronounceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Storing into the field means the result built at exit always carries the
                // switch's last position.
                pronounce = isChecked;

                if (pronounce) { //设置选择YES，文字变黑
                    pronounce_right_side.setTextColor(Color.BLACK);
                    pronounce_left_side.setTextColor(Color.GRAY);
                } else { //设置选择NO，文字变灰
                    pronounce_right_side.setTextColor(Color.GRAY);
                    pronounce_left_side.setTextColor(Color.BLACK);
                }
            }
        });

        speakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoSpeak = isChecked;

                if (autoSpeak) { //设置选择YES，文字变黑
                    speak_right_side.setTextColor(Color.BLACK);
                    speak_left_side.setTextColor(Color.GRAY);
                } else { //设置选择NO，文字变灰
                    speak_right_side.setTextColor(Color.GRAY);
                    speak_left_side.setTextColor(Color.BLACK);
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onBackPressed already writes both flags with result code 1 before the default
                // back handling runs.
                onBackPressed(); //为了触发onBackPressed函数中的代码
                intent.putExtra("pronounce", pronounce);
                intent.putExtra("autoSpeak", autoSpeak);
                setResult(1, intent);
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Ensures there is an intent to carry the result even if the field was never set.
        if (intent == null) intent = new Intent();
        intent.putExtra("pronounce", pronounce);
        intent.putExtra("autoSpeak", autoSpeak);
        setResult(1, intent);
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        super.onBackPressed();
        overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
    }
}
