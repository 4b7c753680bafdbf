/*
 * Shows a notice screen in the saved language, with text that scrolls inside its view, and closes
 * when the layout is tapped.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * @Description: 公告界面
 */
public class noticeActivity extends AppCompatActivity {

    private LinearLayout notice;
    private TextView text;
    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String lang = settings.getString("local", "");
        // An empty "local" keeps the device locale; a stored tag is applied before setContentView
        // so the inflated notice text uses it.
        if (lang!=null && lang.length()>0) {
            //初始化时判断有没有语言设置
            resources = getResources();// 获得res资源对象
            metrics = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
            config = resources.getConfiguration();// 获得设置对象
            config.setLocale(Locale.forLanguageTag(lang));// 设置保存的语言
            resources.updateConfiguration(config, metrics);// 语言更换生效的代码!
        }
        setContentView(R.layout.notice_layout);
        notice = findViewById(R.id.notice_layout);
        text = findViewById(R.id.textView4);
        // Lets the TextView scroll its own content when the text is taller than the view, without
        // a ScrollView around it.
        text.setMovementMethod(new ScrollingMovementMethod());
        // A tap anywhere on the root layout closes the notice with the slide-out-right exit
        // animation.
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
            }
        });
    }
}
