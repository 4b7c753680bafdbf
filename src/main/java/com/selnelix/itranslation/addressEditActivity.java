/*
 * Edits one address: a region chosen in a province, city and district picker, a street line, a
 * name and a phone number, plus a default checkbox. In edit mode the fields are prefilled from the
 * launching intent, and in add mode they start empty. Save checks that all four parts are filled
 * and starts a background upload if the entry is marked default. It then hands the fields back
 * with result code 124 and finishes at once, without waiting for the upload. The upload posts the
 * address to the server, takes the returned address id and makes a second request to set it as the
 * default, reporting the outcome by toast.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.style.cityjd.JDCityConfig;
import com.lljjcoder.style.cityjd.JDCityPicker;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class addressEditActivity extends AppCompatActivity {
    private ImageButton back;
    private TextView choice_btn;
    private EditText addr;
    private EditText name;
    private EditText tel;
    private CheckBox checkBox;
    /**
     * Mirrors the checkbox. The change listener keeps it in step, and in edit mode initDatas sets
     * it directly.
     */
    private boolean defaultSetting;
    private JDCityPicker cityPicker;
    private JDCityConfig jdCityConfig;
    private FileService fileService;
    private Button save;
    /**
     * List position of the entry being edited, returned unchanged in the result. It stays 0 in add
     * mode because no id extra arrives.
     */
    private int id;
    private Resources resources;
    private  Configuration config;
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies a stored locale before setContentView, as the list screen does, so the layout
        // inflates with that language's strings.
        SharedPreferences settings=this.getSharedPreferences("yuntrans", MODE_PRIVATE);
        String language = settings.getString("local","");
        if (language!=null && language.length()>0) {
            resources=this.getResources();
            metrics=resources.getDisplayMetrics();
            config=resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(language));
            resources.updateConfiguration(config,metrics);
        }
        setContentView(R.layout.address_edit_layout);
        initUI();
        initDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressEditActivity.this.finish();
                addressEditActivity.this.overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_left);
            }
        });
        choice_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh picker and config are built on each tap. On selection, the province,
                // city and district names are joined with no separator into choice_btn, whose text
                // is later saved as address1. Cancelling leaves the previous text.
                cityPicker=new JDCityPicker();
                jdCityConfig=new JDCityConfig.Builder().build();
                jdCityConfig.setShowType(JDCityConfig.ShowType.PRO_CITY_DIS);
                cityPicker.init(addressEditActivity.this);
                cityPicker.setConfig(jdCityConfig);
                cityPicker.setOnCityItemClickListener(new OnCityItemClickListener() {
                    @Override
                    public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
                        choice_btn.setText(province.getName()+city.getName()+district.getName());
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                cityPicker.showCityPicker();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // choice_btn still showing the R.string.address2 text means no region was picked.
                // That, or any empty text field, blocks saving with a toast.
                if (choice_btn.getText().toString().equals(getString(R.string.address2))
                        || addr.getText().toString().equals("")
                        || name.getText().toString().equals("")
                        || tel.getText().toString().equals("")
                ) {
                    Toast.makeText(addressEditActivity.this, R.string.address9, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Only default addresses are sent to the server, with region and street line
                    // joined with no separator. The upload runs on its own thread, so the result
                    // below is delivered and the screen finishes before the upload completes. Its
                    // toasts still go through runOnUiThread.
                    if (defaultSetting)
                        upload(choice_btn.getText()+addr.getText().toString(),name.getText().toString(),tel.getText().toString());
                    Intent data=new Intent();
                    data.putExtra("address1",choice_btn.getText().toString());
                    data.putExtra("address2",addr.getText().toString());
                    data.putExtra("name",name.getText().toString());
                    data.putExtra("tel",tel.getText().toString());
                    data.putExtra("defaultSetting",defaultSetting);
                    data.putExtra("id",id);
                    // 124 is the code addressActivity checks for, and the id extra lets it
                    // overwrite the right slot on an edit.
                    setResult(124,data);
                    addressEditActivity.this.finish();
                }
            }
        });
        // This listener is attached after initDatas, so the setChecked call in edit mode does not
        // reach it. That is why initDatas also sets defaultSetting itself.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    defaultSetting=true;
                else defaultSetting=false;
            }
        });

    }

    public void initUI() {
        back=findViewById(R.id.addressEdit_back);
        choice_btn=findViewById(R.id.addressEdit_choice);
        addr=findViewById(R.id.addressEdit_addr);
        name=findViewById(R.id.addressEdit_name);
        tel=findViewById(R.id.addressEdit_tel);
        checkBox=findViewById(R.id.addressEditCheckBox);
        save=findViewById(R.id.addressEdit_save);
    }

    public void initDatas() {
        Intent intent=getIntent();
        // address1 is present only when the screen is launched from the edit icon, so its presence
        // selects edit mode.
        if (intent.hasExtra("address1")) {
            choice_btn.setText(intent.getStringExtra("address1"));
            addr.setText(intent.getStringExtra("address2"));
            name.setText(intent.getStringExtra("name"));
            tel.setText(intent.getStringExtra("tel"));
            if (intent.getBooleanExtra("defaultSetting",false)) {
                checkBox.setChecked(true);defaultSetting=true;}
            // -1 applies only if the id extra is missing while address1 is present.
            id=intent.getIntExtra("id",-1);
        }
    }

    // Stores the address on the server, then marks it as the account's default address.
    public void upload(final String address, final String name, final String tel) {
        // The cookie is read on the calling thread, then captured by the worker, which sends it as
        // a cookie header on both requests.
        fileService = new FileService(this);
        final String cookie = fileService.getCookie();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                HashMap<String,String> data = new HashMap<>();
                data.put("name",name);
                data.put("address",address);
                data.put("detail","无");
                data.put("phone",tel);
                // The body is a JSON object of four string fields. detail is always a fixed
                // placeholder string, and the street line travels inside address instead.
                RequestBody postBody = RequestBody.create(mediaType,new JSONObject(data).toString());
                // The connect and read phases may each take up to 10 seconds before the call fails
                // into the catch below.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                String url=getString(R.string.yuntrans_url)+"/api/setaddress";
                // China_serve defaults to true, so yuntrans_url is used unless the preference is
                // false, which switches to yuntrans_oversea_url.
                SharedPreferences settings=getSharedPreferences("yuntrans",MODE_PRIVATE);
                if (!settings.getBoolean("China_serve",true))
                    url=getString(R.string.yuntrans_oversea_url)+"/api/setaddress";
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .post(postBody)
                        .url(url)
                        .build();
                // A non-2xx status, a network failure or a malformed reply of either call ends
                // the upload with this toast.
                final Runnable failed = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(addressEditActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                    }
                };
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // string() reads the whole body. A body that is not a JSON object makes
                        // the parse throw into the outer catch.
                        String response_data=response.body().string();
                        JSONObject jsonObject = new JSONObject(response_data);
                        Object status = jsonObject.get("return_code");
                        // Only the exact string "ERROR" counts as a failure. Any other return_code
                        // is treated as success, and then addressid must be present; otherwise get
                        // throws JSONException into the outer catch.
                        if (status.equals("ERROR")) {
                            // return_msg is shown after a fixed prefix. A missing return_msg also
                            // ends in the outer catch.
                            final String msg = jsonObject.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(addressEditActivity.this, "2131689559" + msg, Toast.LENGTH_SHORT).show();

                            }
                            });

                        }
                        else {
                            // The id from the first reply is appended to the path of the second
                            // request, a GET that marks that address as the default.
                            final String addressId = jsonObject.get("addressid").toString();
                            url=getString(R.string.yuntrans_url)+"/api/setdefaddr/"+addressId;
                            // The base URL is chosen the same way as for the first request.
                            settings=getSharedPreferences("yuntrans",MODE_PRIVATE);
                            if (!settings.getBoolean("China_serve",true))
                                url=getString(R.string.yuntrans_oversea_url)+"/api/setdefaddr/"+addressId;
                            request = new Request.Builder()
                                    .addHeader("cookie", cookie)
                                    .get()
                                    .url(url)
                                    .build();
                            // Failures of the second call are caught here, so they produce the
                            // network toast without reaching the outer handler.
                            try {
                                response = client.newCall(request).execute();
                                if (response.isSuccessful()) {
                                    response_data=response.body().string();
                                    jsonObject = new JSONObject(response_data);
                                    status = jsonObject.get("return_code");
                                    if (status.equals("ERROR")) {
                                        final String msg2 = jsonObject.get("return_msg").toString();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(addressEditActivity.this, "2131689559" + msg2, Toast.LENGTH_SHORT).show();

                                            }
                                        });

                                    }
                                    else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The user sees the activity6 message only when both
                                                // calls succeed.
                                                Toast.makeText(addressEditActivity.this, R.string.activity6, Toast.LENGTH_SHORT).show();

                                            }
                                        });
                                    }
                                } else {
                                    // The unread body is closed before the failure is reported. On
                                    // the success paths, string() has already consumed it.
                                    response.close();
                                    runOnUiThread(failed);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(failed);
                            }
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
