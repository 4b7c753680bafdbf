/*
 * Shows the about screen in the saved locale, with the app version, a link to the notice screen
 * and a QR code that opens in a dialog. The saved local value both sets the resource locale and
 * picks between two layouts. The click listeners on the back view, the privacy text and the QR
 * image each act on their own.
 */
package com.selnelix.itranslation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class introActivity extends AppCompatActivity {
    private Context context=this;
    private ImageView back;
    private TextView version;
    private TextView notice;
    private ImageView qr_code;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics metrics;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String local = preferences.getString("local", "");
        if (local != null && local.length() > 0) {
            resources = this.getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, metrics);
        }
        // Only the exact tag zh-CN selects the introduction layout. An empty value (nothing saved)
        // or any other tag, such as zh-TW, falls to introduction_en, whatever the device language.
        if (local.equals("zh-CN")) {
            setContentView(R.layout.introduction);
        }else{
            setContentView(R.layout.introduction_en);
        }
        back=findViewById(R.id.notice_layout);
        notice=findViewById(R.id.privacy_protected);
        version=findViewById(R.id.ab_version);
        qr_code=findViewById(R.id.show_code2);

        // The label reads a space, then v, then the name returned by MainActivity.getVerName.
        version.setText(" v" + MainActivity.getVerName(this));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introActivity.this.finish();
                introActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);//设置出栈动画
            }
        });

        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(introActivity.this, noticeActivity.class);
                // Request code 36866 tags this launch. The notice screen slides in from the right
                // while this one stays still.
                introActivity.this.startActivityForResult(intent, 36866);
                introActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });
        qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and stored in the field, which the inner
                // listener reads to dismiss it.
                alertDialog = new AlertDialog.Builder(context).create();
                // show() comes before setting the window content because AlertDialog installs its
                // own content when first shown, which would replace a layout set earlier. The null
                // background drops the default frame, so only code_dialog's views appear.
                alertDialog.show();
                alertDialog.getWindow().setBackgroundDrawable(null);
                alertDialog.getWindow().setContentView(R.layout.code_dialog);
                alertDialog.getWindow().setGravity(Gravity.CENTER);
                // This lookup works only after code_dialog has been put in the window above.
                // Tapping the qr_show area closes the dialog.
                LinearLayout linearLayout=alertDialog.findViewById(R.id.qr_show);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
    }
}
