/*
 * Shows a summary of one invoice request and submits it to the server. The amount comes from the
 * launching intent, and the default address and invoice title come from FileService. Tapping send
 * runs submit, which sends a GET with the stored cookie to /api/invoice/<invoices> on one of two
 * base URLs, picked by the China_serve preference, on a background thread. Only a successful reply
 * whose return_code is not ERROR ends the screen, with result code 301. All other outcomes show a
 * toast and leave the screen open.
 */
package com.selnelix.itranslation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class sendInvoicesActivity extends AppCompatActivity {

    private TextView money, title, address;
    private Button send;
    private ImageButton back;

    private String invoices;

    private FileService fileService;

    private invoicesEntity entity_invoices;
    private addressEntity entity_address;

    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language tag saved under local is applied before setContentView, so the layout
        // inflates with that locale; an empty or missing value keeps the system locale.
        SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String language = preferences.getString("local", "");
        if(language != null && language.length() > 0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(language));
            resources.updateConfiguration(config, metrics);
        }
        setContentView(R.layout.send_invoices_layout);

        // initUI must run before initDatas, because initDatas writes into the views it looks up.
        initUI();
        initDatas();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void initUI() {
        back = findViewById(R.id.send_invoices_back);
        money = findViewById(R.id.send_money);
        title = findViewById(R.id.send_title);
        address = findViewById(R.id.send_address);
        send = findViewById(R.id.send_send);
    }

    public void initDatas() {
        Intent intent = getIntent();
        // A missing money extra shows ¥0; an extra of 25 shows ¥25.
        money.setText("¥" + intent.getIntExtra("money", 0));
        // Kept as a raw string and appended to the request path in submit.
        invoices = intent.getStringExtra("invoices");

        fileService = new FileService(this);
        ArrayList<addressEntity> addresses = fileService.getAddress(); //地址列表
        ArrayList<invoicesEntity> titles = fileService.getInvoiceTitle(); //发票抬头列表

        // Takes the first address flagged as default, formatted as address1 and address2 joined
        // directly, then name and phone each after a space; if none is flagged, the label and
        // entity_address stay unset.
        for(int i = 0; i < addresses.size(); i++) {
            if(addresses.get(i).getDefaultSetting()) { //地址
                entity_address = addresses.get(i);
                address.setText(entity_address.getAddress1() + entity_address.getAddress2() + " " + entity_address.getName() + " " + entity_address.getTel());
                break;
            }
        }
        // The same first-default rule picks the invoice title.
        for(int i = 0; i < titles.size(); i++) {
            if(titles.get(i).getDefaultSetting()) { //发票抬头
                entity_invoices = titles.get(i);
                title.setText(entity_invoices.getTitle());
                break;
            }
        }
    }

    //向服务器提交发票申请
    public void submit() {
        // The cookie is read on the UI thread before the worker starts and is sent as the cookie
        // header.
        String cookies = fileService.getCookie();

        // execute blocks, so the request runs on its own thread, and every toast or finish is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A connect or read that takes longer than 10 seconds throws, and the catch below
                // turns it into the network_wrong toast.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                String Chinese_url = sendInvoicesActivity.this.getString(R.string.yuntrans_url) + "/api/invoice/" + invoices;
                String myUrl;

                SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
                // The flag defaults to true, so the domestic base URL is used unless the
                // preference was saved as false.
                boolean choice = preferences.getBoolean("China_serve", true);

                if (choice) myUrl = Chinese_url;
                else myUrl = getString(R.string.yuntrans_oversea_url) + "/api/invoice/" + invoices;

                Request request = new Request.Builder()
                        .addHeader("cookie", cookies)
                        .get()
                        .url(myUrl)
                        .build();
                // A non-2xx response, a network failure or a reply that is not the expected JSON
                // is told to the user; the screen stays open.
                final Runnable failed = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(sendInvoicesActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                    }
                };
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body; the error branch closes the response
                        // explicitly instead.
                        String res = response.body().string();
                        JSONObject jsonObject = new JSONObject(res);

                        // Only a return_code equal to "ERROR" counts as failure. A missing key
                        // makes get throw JSONException, which is caught below.
                        if (jsonObject.get("return_code").equals("ERROR")) {
                            final String error_msg = jsonObject.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast text is a fixed prefix followed by the server's
                                    // return_msg.
                                    Toast.makeText(sendInvoicesActivity.this, "2131689573" + error_msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(sendInvoicesActivity.this, R.string.activity61, Toast.LENGTH_SHORT).show();
                                    // The launching intent is handed back as the result, so the
                                    // caller receives its own extras along with code 301.
                                    Intent intent = getIntent(); //发票已经提交，返回结果码301
                                    setResult(301, intent);
                                    finish();
                                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
                                }
                            });
                        }
                    } else {
                        response.close();
                        runOnUiThread(failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(failed);
                }
            }
        }).start();
    }

}
