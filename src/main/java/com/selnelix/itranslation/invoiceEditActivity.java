/*
 * Edits one invoice title (title, tax number, bank, account, phone and address) and hands it back
 * to the caller as a result. onCreate applies the saved locale, then initUI binds the fields and
 * initDatas fills them from the launching Intent. Save checks the fields, calls upload when the
 * default box is ticked, then returns result code 134 with every field and closes. upload runs on
 * a worker thread: it stores the title on the server and, if that succeeds, marks the returned
 * title id as the default. It reports each outcome by toast on the UI thread.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class invoiceEditActivity extends AppCompatActivity {
    private ImageButton back;
    private EditText titleEdit;
    private EditText taxNumEdit;
    private EditText bankEdit;
    private EditText bankNumEdit;
    private EditText telEdit;
    private EditText addressEdit;
    private Button save;
    private CheckBox checkBox;
    /**
     * Mirrors the checkbox. The change listener keeps it in step, and initDatas sets it by hand
     * because the listener is not yet attached there.
     */
    private boolean defaultSetting = false;
    /**
     * Echoed back in the result. It stays 0 when the screen opens without a title extra, and
     * becomes -1 when a title is given without an id.
     */
    private int id;
    private FileService fileService;

    private Resources resources;
    private Configuration config;
    private DisplayMetrics metrics;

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
        setContentView(R.layout.invoice_edit_layout);
        initUI();
        initDatas();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoiceEditActivity.this.finish();
                invoiceEditActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);//设置出栈动画
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address field (addressEdit) counts as unset only while it still holds that
                // exact prompt text. An empty address passes this check.
                if (titleEdit.getText().toString().equals("") ||
                        taxNumEdit.getText().toString().equals("") ||
                        bankEdit.getText().toString().equals("") ||
                        bankNumEdit.getText().toString().equals("") ||
                        telEdit.getText().toString().equals("") ||
                        addressEdit.getText().toString().equals("请点击进行设置")) {
                    Toast.makeText(invoiceEditActivity.this, getString(R.string.activity21), Toast.LENGTH_SHORT).show();
                } else {
                    // upload only starts a worker thread and returns, so the result and finish()
                    // below do not wait for the server. Its toasts appear afterwards.
                    if (defaultSetting) {
                        upload(titleEdit.getText().toString(),
                                taxNumEdit.getText().toString(),
                                bankEdit.getText().toString(),
                                bankNumEdit.getText().toString(),
                                telEdit.getText().toString(),
                                addressEdit.getText().toString());
                    }
                    // Layout ids invoice_Edit1-6 hold: 1 title, 2 tax number, 3 bank, 4 account,
                    // 5 phone, 6 address.
                    // The flag is sent under both "defaultSetting" and "default".
                    Intent intent = new Intent();
                    intent.putExtra("defaultSetting", defaultSetting);
                    intent.putExtra("title", titleEdit.getText().toString());
                    intent.putExtra("taxNum", taxNumEdit.getText().toString());
                    intent.putExtra("bank", bankEdit.getText().toString());
                    intent.putExtra("bankNum", bankNumEdit.getText().toString());
                    intent.putExtra("address", addressEdit.getText().toString());
                    intent.putExtra("tel", telEdit.getText().toString());
                    intent.putExtra("id", id);
                    intent.putExtra("default", defaultSetting);
                    // Result code 134 matches the code this class's own onActivityResult expects.
                    // Leaving by the back button sets no result, so the caller gets
                    // RESULT_CANCELED.
                    setResult(134, intent);
                    invoiceEditActivity.this.finish();
                }
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A later setChecked, as in onActivityResult, also fires this listener when the
                // state changes, so defaultSetting follows the box.
                if (isChecked) {
                    defaultSetting = true;
                } else {
                    defaultSetting = false;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a reply to request 132 with result 134 is read. The address field and id are left
        // as they were, and the other text fields take the returned extras. setChecked updates
        // defaultSetting through the change listener.
        if (requestCode == 132 && resultCode == 134) {
            titleEdit.setText(data.getStringExtra("title"));
            taxNumEdit.setText(data.getStringExtra("texNum"));
            bankEdit.setText(data.getStringExtra("bank"));
            bankNumEdit.setText(data.getStringExtra("bankNum"));
            telEdit.setText(data.getStringExtra("tel"));
            checkBox.setChecked(data.getBooleanExtra("defaultSetting", false));
        }
    }

    /**
     * Binds the views to the fields. Every other method reads them, so this must run before
     * initDatas and before any listener is set.
     */
    public void initUI() {
        back = findViewById(R.id.invoice_Edit_back);
        titleEdit = findViewById(R.id.invoice_Edit1);
        taxNumEdit = findViewById(R.id.invoice_Edit2);
        bankEdit = findViewById(R.id.invoice_Edit3);
        bankNumEdit = findViewById(R.id.invoice_Edit4);
        telEdit = findViewById(R.id.invoice_Edit5);
        addressEdit = findViewById(R.id.invoice_Edit6);
        checkBox = findViewById(R.id.invoice_Edit_CheckBox);
        save = findViewById(R.id.invoice_Edit_save);
    }

    public void initDatas() {
        Intent intent = getIntent();
        // The title extra marks an existing entry. Without it every field keeps its layout content
        // and id stays 0.
        if (intent.hasExtra("title")) {
            titleEdit.setText(intent.getStringExtra("title"));
            taxNumEdit.setText(intent.getStringExtra("taxNum"));
            bankEdit.setText(intent.getStringExtra("bank"));
            bankNumEdit.setText(intent.getStringExtra("bankNum"));
            telEdit.setText(intent.getStringExtra("tel"));
            addressEdit.setText(intent.getStringExtra("address"));
            // The checkbox listener is attached only after this method returns, so setChecked
            // alone would not update the flag; defaultSetting is therefore set directly.
            if (intent.getBooleanExtra("defaultSetting", false)) {
                checkBox.setChecked(true);
                defaultSetting = true;
            }
            id = intent.getIntExtra("id", -1);
        }
    }

    public void upload(final String title, final String taxNum, final String bank, final String bankAccount, final String tel, final String address) {
        // The cookie is read here on the calling thread, before the worker starts, and captured
        // for both requests.
        fileService = new FileService(this);

        final String cookie = fileService.getCookie();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // Keys use the server's names: the account number goes under acount and the phone
                // under phone.
                Map<String, String> params = new HashMap<String, String>();
                params.put("title", title);
                params.put("taxnum", taxNum);
                params.put("bank", bank);
                params.put("acount", bankAccount);
                params.put("address", address);
                params.put("phone", tel);

                JSONObject jsonObject = new JSONObject(params);
                RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
                // One client serves both requests, so each waits at most 10 seconds to connect and
                // 10 seconds to read.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                String url = getString(R.string.yuntrans_url) + "/api/settitle";

                SharedPreferences setting = getSharedPreferences("yuntrans", MODE_PRIVATE);
                // China_serve defaults to true; only a stored false routes both calls to
                // yuntrans_oversea_url.
                if (!setting.getBoolean("China_serve", true)) {
                    url = getString(R.string.yuntrans_oversea_url) + "/api/settitle";
                }

                final Request request = new Request.Builder().addHeader("cookie", cookie).post(requestBody).url(url).build();
                // A non-2xx status, a network failure or a malformed reply of either call is told
                // to the user.
                final Runnable failed = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(invoiceEditActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                    }
                };
                // The first call decides the path. ERROR shows activity19 with the server message,
                // success moves on to the default call, and a non-2xx status or an exception shows
                // the failed toast.
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        JSONObject resultObject = new JSONObject(res);
                        String return_code = resultObject.get("return_code").toString();
                        // Any return_code other than the exact string ERROR counts as stored. A
                        // missing return_code, return_msg or titleid throws and ends in the failed
                        // toast.
                        if (return_code.equals("ERROR")) {
                            //存储失败
                            String return_msg = resultObject.get("return_msg").toString();
                            invoiceEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(invoiceEditActivity.this, getString(R.string.activity19) + return_msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            //存储成功后
                            String titleId = resultObject.get("titleid").toString();
                            // The title id from the first reply is appended to the path. For
                            // example, titleid 42 gives /api/setdeftitle/42 on the same server.
                            String url2 = getString(R.string.yuntrans_url) + "/api/setdeftitle/" + titleId;

                            if (!setting.getBoolean("China_serve", true)) {
                                url2 = getString(R.string.yuntrans_oversea_url) + "/api/setdeftitle/" + titleId;
                            }

                            // The second call is a GET with the same cookie. It runs only after
                            // the title is stored, since it needs that id.
                            final Request request1 = new Request.Builder().addHeader("cookie", cookie).get().url(url2).build();
                            try {
                                Response response1 = client.newCall(request1).execute();
                                if (response1.isSuccessful()) {
                                    String res1 = response1.body().string();
                                    JSONObject jsonObject1 = new JSONObject(res1);
                                    String return_code1 = jsonObject1.get("return_code").toString();
                                    if (return_code1.equals("ERROR")) {
                                        //存储失败
                                        String return_msg = jsonObject1.get("return_msg").toString();
                                        invoiceEditActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(invoiceEditActivity.this, getString(R.string.activity19) + return_msg, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        //存储成功后
                                        invoiceEditActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // activity22 is shown only when both calls succeed;
                                                // a failure in the first call skips the second.
                                                Toast.makeText(invoiceEditActivity.this, getString(R.string.activity22), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    // An unsuccessful response is closed before the failure is
                                    // reported, which releases its connection.
                                    response1.close();
                                    invoiceEditActivity.this.runOnUiThread(failed);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                invoiceEditActivity.this.runOnUiThread(failed);
                            }
                        }
                    } else {
                        response.close();
                        invoiceEditActivity.this.runOnUiThread(failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Both catches post the same failed task, so a network error in either call
                    // looks the same on screen.
                    invoiceEditActivity.this.runOnUiThread(failed);
                }
            }
        }).start();
    }
}
