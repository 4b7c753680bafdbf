/*
 * Shows the free traffic packages fetched from the server and lets the user claim one. onCreate
 * applies the saved locale, shows a loading dialog, wires the back button and calls
 * setTrafficInfo. setTrafficInfo binds an adapter to the shared mDataArrays list and fetches the
 * packages on a background thread. Parsed entries go into a separate list, which is appended to
 * mDataArrays on the UI thread, where the adapter is notified and the dialog dismissed. A buy tap
 * calls getFreeTraffic with that row's package id, which posts the claim and closes the screen on
 * success; both requests send the cookie read in setTrafficInfo and pick the domestic or overseas
 * host from the China_serve preference.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @Description: 免费流量方案显示
 */
public class networkFreeTrafficActivity extends AppCompatActivity {

    private ListView mListView;
    private trafficViewAdapter mAdapter;
    /**
     * Backing list handed to the adapter as the same object; it is only appended to inside a
     * UI-thread runnable, and mListener looks rows up in it by adapter position.
     */
    private List<trafficEntity> mDataArrays = new ArrayList<>();
    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;
    private FileService fileService;
    /**
     * Session cookie read once in setTrafficInfo and sent as the cookie header on both requests,
     * so getFreeTraffic depends on setTrafficInfo having run first.
     */
    private String cookie;
    private ImageButton back;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty "local" value, which is also the default, keeps the device locale; a stored tag
        // such as "en" is applied to the resources before setContentView, so the inflated layout
        // and later getString calls use it.
        SharedPreferences settings = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String lang = settings.getString("local", "");
        if (lang!=null && lang.length()>0) {
            //初始化时判断有没有语言设置
            resources = getResources();// 获得res资源对象
            metrics = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
            config = resources.getConfiguration();// 获得设置对象
            config.setLocale(Locale.forLanguageTag(lang));// 设置保存的语言
            resources.updateConfiguration(config, metrics);// 语言更换生效的代码!
        }
        setContentView(R.layout.network_free_traffic_layout);
        loadingView = new LoadingView(this, R.style.CustomDialog);
        // The dialog stays up until the fetch thread posts a dismiss, which happens on the success
        // path and on both failure paths.
        loadingView.show();
        mListView = findViewById(R.id.network_traffic);
        back = findViewById(R.id.traffic_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = getIntent();
                // Result code 1111 sets this screen apart from the paid-plan screen's 1112, and
                // the launch intent itself is returned as the result data.
                setResult(1111, data);
                finish();
                // The exit animation is overridden right after finish() so it applies to this
                // close.
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
            }
        });
        setTrafficInfo();
    }

    public void setTrafficInfo(){
        fileService = new FileService(this);
        cookie = fileService.getCookie();
        // 设置adapter
        mAdapter = new trafficViewAdapter(this, mDataArrays, mListener);
        mListView.setAdapter(mAdapter);
        // The blocking OkHttp call runs on a plain thread, and every view or list change is posted
        // back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                String path = getString(R.string.yuntrans_url) + "/api/getfreepackages";
                SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
                // getBoolean defaults to true, so the domestic URL is used unless China_serve has
                // been stored as false.
                if(!preferences.getBoolean("China_serve", true)) {
                    //请求国外服务器
                    path = getString(R.string.yuntrans_oversea_url) + "/api/getfreepackages";
                }
                final Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(path)
                        .build();
                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing return_code throws, and a non-string value fails the cast;
                        // either way control lands in the catch and the network_check toast is
                        // shown.
                        final String code = (String) jsonObject.get("return_code");//获得返回信息
                        // the list is changed on the UI thread only, together with its notification
                        final List<trafficEntity> fetched = new ArrayList<>();
                        if (code.equals("SUCCESS")) {
                            // The packages value is turned back into text and parsed with
                            // json-lib, so each item is a net.sf.json object rather than an
                            // org.json one.
                            JSONArray jsonArray = JSONArray.fromObject(jsonObject.get("packages").toString());
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    net.sf.json.JSONObject obj = jsonArray.getJSONObject(i);
                                    trafficEntity mTrafficEntity = new trafficEntity();
                                    mTrafficEntity.setName(obj.get("package_name").toString());
                                    // The due text is activity54 + delay_time + activity55 + "(" +
                                    // charnumber + activity56 + ")"; e.g. delay_time 30 and
                                    // charnumber 5000 give
                                    // <activity54>30<activity55>(5000<activity56>).
                                    mTrafficEntity.setDueTime(getString(R.string.activity54) + obj.get("delay_time").toString() + getString(R.string.activity55) +
                                            "(" + obj.get("charnumber").toString()+ getString(R.string.activity56) +")");
                                    // Free packages always show the activity60 label followed by 0
                                    // as their price.
                                    mTrafficEntity.setPrice(getString(R.string.activity60)+"0");
                                    // This id is what onBuyClick later sends to getFreeTraffic as
                                    // packageid.
                                    mTrafficEntity.setId(obj.get("package_id").toString());
                                    mTrafficEntity.setBuy(getString(R.string.activity57));
                                    fetched.add(mTrafficEntity);
                                }
                            }
                        }else {
                            // A non-SUCCESS code shows activity58 but still falls through to the
                            // update below, which appends the empty list and dismisses the dialog.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(networkFreeTrafficActivity.this,R.string.activity58,Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Appending and notifying in the same UI-thread runnable keeps the
                                // adapter from seeing a changed list without a matching
                                // notification.
                                mDataArrays.addAll(fetched);
                                mAdapter.notifyDataSetChanged();
                                loadingView.dismiss();
                            }
                        });
                    } else {
                        // This path never reads the body, so it is closed here; on the success
                        // path string() consumes it.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.dismiss();
                                Toast.makeText(networkFreeTrafficActivity.this,R.string.network_wrong,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    // Any exception, whether from the network, a timeout, JSON parsing or the
                    // cast, dismisses the dialog and shows network_check instead of network_wrong.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.dismiss();
                            Toast.makeText(networkFreeTrafficActivity.this,R.string.network_check,Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private trafficViewAdapter.BuyClickListener mListener = new trafficViewAdapter.BuyClickListener() {
        @Override
        public void onBuyClick(int position, View v) {
            // position is used directly as an index into mDataArrays, the list the adapter was
            // built with.
            getFreeTraffic(mDataArrays.get(position).getId());
        }
    };

    //请求免费流量
    public void getFreeTraffic(final String id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                HashMap<String, String> jsonParams = new HashMap<String, String>();
                // The request body is the one-field JSON object {"packageid": id}.
                jsonParams.put("packageid", id);
                RequestBody requestBody = RequestBody.create(JSON, new JSONObject(jsonParams).toString());
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                String path = getString(R.string.yuntrans_url) + "/api/getfree";
                SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
                // Same host rule as the list fetch: overseas only when China_serve is stored as
                // false.
                if(!preferences.getBoolean("China_serve", true)) {
                    //请求国外服务器
                    path = getString(R.string.yuntrans_oversea_url) + "/api/getfree";
                }
                final Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .post(requestBody)
                        .url(path)
                        .build();
                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        String code = (String) jsonObject.get("return_code");//获得返回信息
                        // return_msg is read before the code is checked, so a response without it
                        // throws even on SUCCESS and ends in the catch.
                        final String message = (String) jsonObject.get("return_msg");  //返回消息
                        if (code.equals("SUCCESS")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(networkFreeTrafficActivity.this,R.string.activity59,Toast.LENGTH_SHORT).show();
                                    // On success the screen closes without calling setResult,
                                    // unlike the back button, which returns 1111.
                                    finish();
                                    overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                                }
                            });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For any non-SUCCESS code the server's own return_msg is
                                        // shown as is.
                                        Toast.makeText(networkFreeTrafficActivity.this,message,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            response.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(networkFreeTrafficActivity.this,R.string.network_wrong,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch(Exception e){
                    e.getStackTrace();
                    // No loading dialog is shown for this request, so failures here only raise a
                    // short toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(networkFreeTrafficActivity.this,R.string.network_check,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
