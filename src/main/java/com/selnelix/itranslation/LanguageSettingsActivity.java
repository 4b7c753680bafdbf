/*
 * Lets the user pick the app's UI language from a fixed two-entry list and restarts the app in
 * that language. Picking a row applies the locale to the current resources, saves its tag under
 * "local" in the "yuntrans" preferences, and relaunches MainActivity in a cleared task. Other
 * activities read the same key in onCreate and reapply the locale before inflating their layouts.
 */
package com.selnelix.itranslation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private ArrayList<LanguageSettings> mLanguageSettingsArrayList= new ArrayList<>();
    private ImageButton back;

    private Resources resources;
    private Configuration config;
    private DisplayMetrics metrics;

    private  SharedPreferences mSp;
    public static final int CHANGE_LANGUAGE_REQUEST_CODE=800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same locale restore as the other screens: a non-empty saved tag is applied before
        // setContentView, and an empty one leaves the device locale.
        SharedPreferences sp = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String locale = sp.getString("local", "");
        if (locale!=null&&locale.length()>0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(locale));
            resources.updateConfiguration(config,metrics);
        }


        setContentView(R.layout.language_settings);
        InitUI();
        InitDatas();


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
    }

    private void InitUI() {
        back=findViewById(R.id.lan_exit);
        mListView=findViewById(R.id.lan_listview);
        mListView.setOnItemClickListener(this);

    }

    private void InitDatas() {
        // Names come from getString, so they are resolved in the locale applied above. The tags
        // "zh-CN" and "en" are what changeAppLanguage will store.
        mLanguageSettingsArrayList.add(new LanguageSettings(R.drawable.chn, getString(R.string.chinese_1), getString(R.string.chinese_3), "zh-CN"));
        mLanguageSettingsArrayList.add(new LanguageSettings(R.drawable.usa, getString(R.string.english_1), getString(R.string.english_2), "en"));
        LanguageSettingsAdapter adapter=new LanguageSettingsAdapter(this,R.layout.language_settings_item,mLanguageSettingsArrayList);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // getItemAtPosition returns the adapter's LanguageSettings, so the cast holds for every
        // row of this list.
        LanguageSettings item = (LanguageSettings) parent.getItemAtPosition(position);
        Log.e("TAG", "onItemClick: ----"+item.getLanguageTag());
          changeAppLanguage(Locale.forLanguageTag(item.getLanguageTag()));
    }
    public void changeAppLanguage(Locale locale) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        // Example: the tag "zh-CN" gives a zh_CN locale whose toLanguageTag is again "zh-CN", so
        // the saved value round-trips through onCreate.
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, metrics);
        Log.e("TAG", "changeAppLanguage: ----------" + configuration.locale.toLanguageTag());
        mSp=getSharedPreferences("yuntrans", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSp.edit();
        editor.putString("local", getResources().getConfiguration().locale.toLanguageTag());
        // commit writes synchronously, so the tag is saved before the relaunched task reads it.
        editor.commit();
        Intent intent = new Intent(LanguageSettingsActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the existing activities, so every screen is recreated
        // and reapplies the saved locale.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent,CHANGE_LANGUAGE_REQUEST_CODE);
    }


}
