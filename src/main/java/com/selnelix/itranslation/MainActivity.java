/*
 * Runs the launch screen: it settles the app language, checks the server choice against the device
 * location and shows the version, then chains two requests before leaving. getlanList loads the
 * language list into the static language_datas map and on success calls getSession, which asks the
 * selected server for the current account, sending the stored cookie. A reply with the account
 * fields leads to MainInterfaceActivity with the cached chat history, while an "ERROR" code, an
 * incomplete reply or a server mismatch leads to LoginActivity. Each request picks its server from
 * the "China_serve" preference, with the domestic URL as the default.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so it survives the recreate triggered in onActivityResult; skipActivity_main reads it
     * and clears it.
     */
    private static boolean isLangChanged = false;
    private List<ChatMsgEntity> mDataArrays;
    /**
     * Filled by getlanList: the first array element under a fixed key and each later element under
     * its "language" field.
     */
    public static LinkedHashMap<String, JSONObject> language_datas;
    private TextView version;
    private FileService fileService;
    private String realName;
    private String appKey;
    private String userTel;
    private String userName;

    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;
    private SharedPreferences mSp;

    private LocationHelper locationHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 800 triggers a recreate so onCreate applies the saved locale and layout
        // again.
        if (requestCode == 800) {
            isLangChanged = true;
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(Bundle.EMPTY);


        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        SharedPreferences sp = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();


        // An empty "isFirst" marks the first launch: the system language sets the saved locale
        // ("zh" gives "zh-CN", anything else gives "en"), and "isFirst" is then set so this runs
        // only once.
        String isFirstLaunch = sp.getString("isFirst", "");

        if (isFirstLaunch.equals("")) {
            if (lang.equals("zh")) {
                editor.putString("local", "zh-CN");
            } else {
                editor.putString("local", "en");
            }
            editor.putString("isFirst", "N");
            editor.apply();
        }

        String local = sp.getString("local", "");
        // Applied before setContentView so the inflated layout uses the saved language.
        if (local != null && local.length() > 0) {
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, metrics);
        }
        // Only the exact tag "zh-CN" gets the Chinese layout; every other tag, including "en",
        // gets activity_main_en.
        if (local.equals("zh-CN")) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_en);
        }


        // 初始化 LocationHelper
        locationHelper = new LocationHelper(this, getApplicationContext());

        // 检查是否处于国际服但位置在中国
        if (locationHelper.checkServerMismatch()) {
            // On a mismatch the rest of onCreate is skipped, so no requests are sent and the user
            // reaches LoginActivity after the 2-second delay in skipActivity_main.
            Toast.makeText(this, "请重新登录切换服务", Toast.LENGTH_LONG).show();
            // 跳转到登录页面
            skipActivity_main(0);
            return;
        }

        // 如果没有不匹配的情况，继续执行原有逻辑
        fileService = new FileService(this);
        // 展示版本号
        version = findViewById(R.id.version_show);
        version.setText(getVerName(this));


        MainActivity.language_datas = fileService.getLanguageDatas();
        MainActivity.language_datas = new LinkedHashMap();
        // fileService must exist before this call, because getSession's getHeaders reads the
        // cookie through it.
        getlanList();
    }


    /**
     * 根据类型延时跳转到登录页面或主界面
     */
    private void skipActivity_main(final int type) {
        if (type == 0) { // 跳转到登录页面
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000L);
        } else { // 跳转到主界面
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // 获取本地聊天记录等信息
                    mDataArrays = getMsg();
                    // Both shared lists are cleared first so they hold only the history loaded
                    // here.
                    MainInterfaceActivity.allDatas.clear();
                    MainInterfaceActivity.historyDatas.clear();
                    // 如果存在聊天记录缓存..
                    if (mDataArrays != null) {
                        // Only the first welcome message, in either language, is kept; e.g.
                        // [welcome, A, welcome, B] becomes [welcome, A, B].
                        boolean isHaveHello = false;
                        for (int i = 0; i < mDataArrays.size(); i++) {
                            ChatMsgEntity temp = mDataArrays.get(i);
                            if ((temp.getText().equals("欢迎使用云岭翻译") || temp.getText().equals("Welcome to Yuntrans"))) {
                                if (isHaveHello) {
                                    continue;
                                } else {
                                    isHaveHello = true;
                                }
                            }
                            MainInterfaceActivity.historyDatas.add(temp);
                            MainInterfaceActivity.allDatas.add(temp);
                        }
                    }
                    Intent intent = new Intent(getApplicationContext(), MainInterfaceActivity.class);
                    intent.putExtra("realName", realName);
                    intent.putExtra("appKey", appKey);
                    intent.putExtra("userName", userName);
                    // An "@" in the user name is the only test for an email login; without one the
                    // session counts as a phone login.
                    if (userName.contains("@")){
                        intent.putExtra("isEmail", true);
                    }
                    else
                    {
                        // 传递参数实现是邮箱登录还是手机号登录
                        intent.putExtra("isEmail",false);
                    }
                    // Result code 2 is the same one LoginMailActivity sets on its own successful
                    // login.
                    MainActivity.this.setResult(2, intent);
                    if (isLangChanged) {
                        isLangChanged = false;
                        startActivity(intent);
                    }
                    startActivity(intent);
                    finish();
                }
            }, 0L);
        }
    }

    /**
     * 返回当前程序版本名
     */
    public static String getVerName(Context context) {
        // Returns the manifest's versionName, or an empty string when the package lookup fails.
        String verName = "";
        try {
            verName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Calls "/api/auto" on the selected server; the reply either has "return_code" "ERROR", which
     * sends the user to login, or the name, appkey, username and phone fields used to open the
     * main screen.
     */
    public void getSession() {
        (Volley.newRequestQueue(this)).add(
                new mJsonRequest(
                        ((this.getSharedPreferences("yuntrans", Context.MODE_PRIVATE)).getBoolean("China_serve", true) ?
                                getString(R.string.yuntrans_url) + "/api/auto" :
                                getString(R.string.yuntrans_oversea_url) + "/api/auto"),
                        null,
                        new Response.Listener<org.json.JSONObject>() {
                            public void onResponse(org.json.JSONObject response) {
                                try {
                                    // A missing "return_code" throws here and goes to the catch
                                    // below like any other incomplete reply.
                                    if (response.getString("return_code").equals("ERROR")) {
                                        skipActivity_main(0);
                                        return;
                                    }
                                    realName = response.getString("name");
                                    appKey = response.getString("appkey");
                                    userName = response.getString("username");
                                    userTel = response.getString("phone");
                                    skipActivity_main(1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    skipActivity_main(0); // a reply without the account fields: sign in again
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                // A network failure only shows a toast; no screen is opened.
                                Toast.makeText(MainActivity.this, R.string.network_check, Toast.LENGTH_LONG).show();
                            }
                        }) {
                    public Map<String, String> getHeaders()
                            throws AuthFailureError {
                        // The cookie is read from FileService on every call; an empty value falls
                        // back to Volley's default headers.
                        String cookieStr = fileService.getCookie();
                        if (!cookieStr.equals("")) {
                            Map<String, String> headers = new HashMap();
                            headers.put("Cookie", cookieStr);
                            return headers;
                        }
                        return super.getHeaders();
                    }
                });
    }

    public void getlanList() {
        RequestQueue mQueue = Volley.newRequestQueue(this);
        // Both URLs come from string resources, and the overseas one replaces the default only
        // when "China_serve" is false.
        String yuntrans_url = getString(R.string.yuntrans_url) + "/api/getlanglists";
        String yuntrans_oversea_url = getString(R.string.yuntrans_oversea_url) + "/api/getlanglists";
        SharedPreferences sp = this.getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        if (!sp.getBoolean("China_serve", true)) {
            yuntrans_url = yuntrans_oversea_url;
        }
        StringRequest stringRequest = new StringRequest(yuntrans_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONArray array = JSONArray.fromObject(response);

                        if (array.size() > 0) {
                            for (int i = 0; i <= array.size() - 1; i++) {
                                JSONObject object = array.getJSONObject(i);
                                String key;
                                // Storing the first element clears the map, so each response
                                // replaces earlier entries instead of merging with them; a
                                // repeated language overwrites the earlier entry with the same
                                // key.
                                if (i == 0) {
                                    key = "配置";
                                    MainActivity.language_datas.clear();
                                } else {
                                    key = object.get("language").toString();
                                }
                                MainActivity.language_datas.put(key, object);
                            }
                        }
                        // getSession runs once the list is stored, even when the array is empty.
                        getSession();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the chain stops here and getSession is not called.
                        Toast.makeText(MainActivity.this, R.string.network_check, Toast.LENGTH_LONG).show();
                        error.getStackTrace();
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String str = null;
                try {
                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // declare.
                    str = new String(response.data, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Response.success(str,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        mQueue.add(stringRequest);
    }

    public List<ChatMsgEntity> getMsg() {
        // Returns null when reading fails; skipActivity_main checks for null and then leaves the
        // history lists empty.
        List<ChatMsgEntity> msgList = null;
        try {
            msgList = this.fileService.getMsgInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgList;
    }
}
