/*
 * Shows the user's traffic packages and available balance in a pull-to-refresh list, fetched from
 * a server chosen by the stored China_serve flag. A pull gesture, a load-more event on an empty
 * list, or a return from either of the two launched activities each ends in a 500 ms background
 * wait that posts a message to mHandler. Message 0 refetches the packages; message 1 fetches both
 * the total and the packages. Each fetch runs a blocking OkHttp call on its own thread and hands
 * results back with runOnUiThread, and mDatas, the list the adapter reads, is filled only inside
 * such a posted runnable. The stored cookie is read once in InitData and sent with every request.
 */
package com.selnelix.itranslation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener, so a pull gesture on swipeRefreshLayout calls onRefresh below.
 */
public class trafficMainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private LoadListView mListView;
    private trafficMainAdapter mAdapter;
    /**
     * From InitData onward this is the same list object the adapter holds, so the rows change only
     * when its contents change; assigning a new list to the field would leave the adapter showing
     * the old one.
     */
    private ArrayList<trafficEntity2> mDatas = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton back;
    private Button traffic_get;
    /**
     * totalTraffic is written by both fetches: the "available" string from the package response
     * and the decimal from the total response.
     */
    private TextView free_btn, totalTraffic;

    private FileService fileService;  // 文件管理服务
    /**
     * Read once in InitData and sent as the cookie header of both requests.
     */
    private String cookie;

    private Handler mHandler;
    /**
     * These three are assigned only when a language is stored; otherwise they stay null.
     */
    private Resources resources;  //重新布置语言
    private DisplayMetrics metrics;
    private Configuration config;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The stored language tag is applied before setContentView so the inflated layout and
        // later getString calls use it; an empty value, which is also the default, keeps the
        // system locale.
        SharedPreferences pref = this.getSharedPreferences("yuntrans", MODE_PRIVATE);
        String language = pref.getString("local","");
        if(language!=null&&language.length() > 0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(language));
            resources.updateConfiguration(config, metrics);
        }
        setContentView(R.layout.network_traffic_main);

        // InitUI must run first, because InitData attaches the adapter to mListView and the lines
        // below use swipeRefreshLayout.
        InitUI();
        InitData();

        //设置刷新旋转圆圈的颜色变化
        swipeRefreshLayout.setColorSchemeColors(Color.DKGRAY);
        //设置圆圈的大小
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        //设置手势下滑监听器
        swipeRefreshLayout.setOnRefreshListener(this);

        // Created on the main thread, so it uses the main Looper and handleMessage may touch
        // views; the worker threads only send it a message code.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:  //下拉刷新
                        getTrafficPackages();
                        // getTrafficPackages only starts its thread and returns, so the spinner is
                        // hidden right away rather than when the response arrives.
                        swipeRefreshLayout.setRefreshing(false);   //重要！！！
                        break;
                    case 1:  //加载更多数据
                        // Both calls run in parallel and both set totalTraffic; the text left
                        // showing comes from whichever response is handled last.
                        getTotalTraffic();
                        getTrafficPackages();
                        break;
                }
            }
        };

        mListView.setOnLoadListener(new LoadListView.OnLoadListener() {
            @Override
            public void onLoading() {
                // Load-more only starts a fetch while the list is empty. The 500 ms sleep runs on
                // its own thread, so the delay doesn't block the UI.
                if (mDatas.isEmpty()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                mHandler.sendEmptyMessage(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                trafficMainActivity.this.finish();
                // Called right after finish so this close uses the slide_out_left exit animation
                // instead of the default one.
                trafficMainActivity.this.overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_left);
            }
        });

        free_btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(trafficMainActivity.this, networkFreeTrafficActivity.class);
                // Request codes 1101 and 1102 are matched in onActivityResult, which refreshes on
                // return whatever result the launched activity set.
                startActivityForResult(intent, 1101);
                trafficMainActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.do_not_move);
            }
        });

        traffic_get.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(trafficMainActivity.this, networkTrafficActivity.class);
                startActivityForResult(intent, 1102);
                trafficMainActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.do_not_move);
            }
        });
    }

    private void InitUI(){
        mListView = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        back = findViewById(R.id.traffic_main_back);
        traffic_get = findViewById(R.id.traffic_get);
        free_btn = findViewById(R.id.traffic_free);
        totalTraffic = findViewById(R.id.totalTraffic);
    }

    private void InitData(){
        fileService = new FileService(this);
        // The cookie is read only here; every request this activity sends uses this one value.
        cookie = fileService.getCookie();
        mDatas = new ArrayList<>();
        // The adapter keeps this very list, so clear and addAll on mDatas followed by
        // notifyDataSetChanged are what update the rows.
        mAdapter = new trafficMainAdapter(this, mDatas);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        // Called by the pull gesture and from onActivityResult; it waits 500 ms off the UI thread,
        // then sends message 0 so the fetch is started from the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    mHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Replaces mDatas with the server's package list and shows the "available" value. A
     * non-success response or a failure changes nothing but is told to the user.
     */
    public void getTrafficPackages(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                final String url = getString(R.string.yuntrans_url) +"/api/getuserpkg";
                final String overseas_url = getString(R.string.yuntrans_oversea_url) +"/api/getuserpkg";
                //中国大陆服务器地址为true，海外服务器地址为false
                SharedPreferences pref = trafficMainActivity.this.getSharedPreferences("yuntrans", MODE_PRIVATE);
                // Both addresses are built and one is chosen: China_serve defaults to true, so
                // without a stored value the mainland address is used.
                boolean China_serve = pref.getBoolean("China_serve",true);
                final String request_url;
                if(China_serve){
                    request_url = url;
                }
                else{
                    request_url = overseas_url;
                }
                Request request = new Request.Builder()
                        .addHeader("cookie",cookie)
                        .get()
                        .url(request_url)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if(response.isSuccessful()){
                        String result = response.body().string();
                        JSONObject dataJson = new JSONObject(result);
                        // A missing "available" or "packages" key throws a JSONException, which
                        // the catch below reports with the network_check toast, the same as a
                        // connection failure.
                        final String available = dataJson.getString("available");
                        final JSONArray packages = dataJson.getJSONArray("packages");
                        // The list is changed on the UI thread only, in one step together with its
                        // notification, so overlapping fetches can't interleave their entries.
                        final ArrayList<trafficEntity2> fetched = new ArrayList<>();
                        for (int i=0; i<packages.length();i++) {
                            // Each field is read with get(), so a single missing key throws and
                            // aborts the whole update. Values are joined as text: a numeric
                            // end_time of 20 becomes the activity70 string followed by "20".
                            JSONObject trafficPackage = (JSONObject) packages.get(i);
                            trafficEntity2 entity = new trafficEntity2();

                            entity.setID(getString(R.string.activity69) + trafficPackage.get("user_package_id"));
                            entity.setDueTime(getString(R.string.activity70)+ trafficPackage.get("end_time"));
                            entity.setResidue(getString(R.string.activity71)+ trafficPackage.get("use_status"));
                            entity.setStatus(trafficPackage.get("package_status").toString());
                            entity.setName(trafficPackage.get("package_name").toString());
                            // The type depends on whether the package name contains the activity72
                            // string: a match gives activity73, anything else activity74.
                            if (trafficPackage.get("package_name").toString().contains(getString(R.string.activity72))){
                                entity.setType(getString(R.string.activity73));
                            }
                            else{
                                entity.setType(getString(R.string.activity74));
                            }
                            fetched.add(entity);
                        }
                        // Posted once, also for an empty array. Clearing first keeps repeated
                        // refreshes from duplicating entries.
                        trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDatas.clear();
                                mDatas.addAll(fetched);
                                mAdapter.notifyDataSetChanged();
                                mListView.setLoadComplete();
                            }
                        });
                        // Posted after the list runnable, so on the UI thread the list updates
                        // before the available text changes.
                        trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // available was read with getString, so a numeric JSON value is
                                // shown in its string form, unlike getTotalTraffic, which shows a
                                // double.
                                totalTraffic.setText(String.valueOf(available));
                            }
                        });
                    }
                    else{
                        // The body is never read on this path, so the response is closed here;
                        // setLoadComplete is still called so the list is told the load ended.
                        response.close();
                        trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setLoadComplete();
                                Toast.makeText(trafficMainActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
                    e.getStackTrace();
                    // Any exception lands here, whether from the connection, a timeout or JSON
                    // parsing, and it shows network_check rather than network_wrong.
                    trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setLoadComplete();
                                Toast.makeText(trafficMainActivity.this, R.string.network_check, Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        }).start();
    }

    /**
     * Fetches only the available amount and writes it to totalTraffic. It uses the same server
     * choice, timeouts and cookie as getTrafficPackages but never touches the list.
     */
    public void getTotalTraffic(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                final String url = getString(R.string.yuntrans_url) +"/api/getavilable/0";
                final String overseas_url = getString(R.string.yuntrans_oversea_url) +"/api/getavilable/0";
                //中国大陆服务器地址为true，海外服务器地址为false
                SharedPreferences pref = trafficMainActivity.this.getSharedPreferences("yuntrans", MODE_PRIVATE);
                boolean China_serve = pref.getBoolean("China_serve",true);
                final String request_url;
                if(China_serve){
                    request_url = url;
                }
                else{
                    request_url = overseas_url;
                }
                Request request = new Request.Builder()
                        .addHeader("cookie",cookie)
                        .get()
                        .url(request_url)
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    if(response.isSuccessful()){
                        final String result = response.body().string();
                        JSONObject dataJson = new JSONObject(result);
                        // A whole number is read as a decimal too.
                        final Double available = dataJson.getDouble("result");
                        trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               // String.valueOf on the Double shows a result of 5 as "5.0" and 2.5
                               // as "2.5".
                               totalTraffic.setText(String.valueOf(available));
                            }
                        });
                    }
                    else{
                        response.close();
                        trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(trafficMainActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e){
                    e.getStackTrace();
                    trafficMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(trafficMainActivity.this, R.string.network_check, Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Both request codes refresh whatever resultCode or data come back; any other code is
        // ignored.
        switch (requestCode){
            case 1101:
                onRefresh();
                break;
            case 1102:
                onRefresh();
                break;
            default:
                break;
        }

    }
}
