/*
 * Lists paid traffic plans from the server and opens the payment screen for the plan the user
 * picks. onCreate applies the saved locale, shows a loading dialog, wires the back button and
 * calls setTrafficInfo. setTrafficInfo binds the adapter to mDataArrays and fetches the plans on a
 * background thread. Each plan arrives as a positional array and becomes a trafficEntity; the
 * batch is appended and the adapter notified on the UI thread. A buy tap passes that row's price
 * and name to payActivity.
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 付费方案界面
 */
public class networkTrafficActivity extends AppCompatActivity {
    private ListView mListView;
    private trafficViewAdapter mAdapter;
    /**
     * Shared with the adapter and read by position in mListener; it is written only inside the
     * UI-thread runnable.
     */
    private List<trafficEntity> mDataArrays = new ArrayList<>();
    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;
    private FileService fileService;
    private String cookie;
    private ImageButton back;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        // An empty "local" keeps the device locale; a stored tag is applied before the layout is
        // inflated so its strings follow it.
        String lang = settings.getString("local", "");
        if (lang!=null && lang.length()>0) {
            //初始化时判断有没有语言设置
            resources = getResources();// 获得res资源对象
            metrics = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
            config = resources.getConfiguration();// 获得设置对象
            config.setLocale(Locale.forLanguageTag(lang));// 设置保存的语言
            resources.updateConfiguration(config, metrics);// 语言更换生效的代码!
        }
        setContentView(R.layout.network_traffic_layout);
        loadingView = new LoadingView(this, R.style.CustomDialog);
        loadingView.show();
        mListView = findViewById(R.id.network_traffic);
        back = findViewById(R.id.traffic_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = getIntent();
                // Result code 1112 with the launch intent as data, where the free-plan screen
                // returns 1111.
                setResult(1112, data);
                finish();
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                String path = getString(R.string.yuntrans_url) + "/api/getpackages";
                SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
                // The domestic host is the default; the overseas one is used only when China_serve
                // is stored as false.
                if(!preferences.getBoolean("China_serve", true)) {
                    //请求国外服务器
                    path = getString(R.string.yuntrans_oversea_url) + "/api/getpackages";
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
                        // This response is not checked for a return_code; a missing "result" array
                        // throws and ends in the network_check toast.
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        // the list is changed on the UI thread only, together with its notification
                        final List<trafficEntity> fetched = new ArrayList<>();
                        if (jsonArray.length()>0){
                            for(int i=0; i<jsonArray.length(); i++){
                                // Each plan is an inner array whose items are copied to strings by
                                // index; one too short for index 4 throws and aborts the whole
                                // list.
                                JSONArray plan = jsonArray.getJSONArray(i);
                                String[] fields = new String[plan.length()];
                                for (int j = 0; j < fields.length; j++) fields[j] = plan.getString(j);
                                trafficEntity mTrafficEntity = new trafficEntity();
                                // Index 1 is the name, indexes 3 and 2 fill the due text in the
                                // slots delay_time and charnumber take on the free screen, and
                                // index 4 is the price; index 0 is not read.
                                mTrafficEntity.setName(fields[1]);
                                mTrafficEntity.setDueTime(getString(R.string.activity54) + fields[3] + getString(R.string.activity55) +
                                        "(" + fields[2]+ getString(R.string.activity56) +")");
                                mTrafficEntity.setPrice(getString(R.string.activity60)+fields[4]);
                                // No id is set on these rows; the buy handler passes price and
                                // name instead.
                                mTrafficEntity.setBuy(getString(R.string.network_free3));
                                fetched.add(mTrafficEntity);
                            }
                        }
                        // This runs even for an empty result, so a successful response always
                        // dismisses the dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDataArrays.addAll(fetched);
                                mAdapter.notifyDataSetChanged();
                                loadingView.dismiss();
                            }
                        });
                    } else {
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.dismiss();
                                Toast.makeText(networkTrafficActivity.this,R.string.network_wrong,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    // Exceptions from the call or from parsing dismiss the dialog and show
                    // network_check; a non-2xx status shows network_wrong instead.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.dismiss();
                            Toast.makeText(networkTrafficActivity.this,R.string.network_check,Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private trafficViewAdapter.BuyClickListener mListener = new trafficViewAdapter.BuyClickListener() {
        @Override
        public void onBuyClick(int position, View v) {
            Intent intent = new Intent(networkTrafficActivity.this, payActivity.class);
            // The price already carries the activity60 prefix, and payActivity matches the name
            // against fixed package names to choose which order to place.
            intent.putExtra("price",mDataArrays.get(position).getPrice());
            intent.putExtra("name",mDataArrays.get(position).getName());
            startActivityForResult(intent,200);
            // The entry animation slides the payment screen in from the right while this one stays
            // still.
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
        }
    };
}
