/*
 * Runs a phone-number login screen: it applies a saved language before inflating the layout, and
 * shows a privacy consent dialog until consent is stored, after which it asks about location use.
 * The code button starts a 60-second countdown and sends a Volley request for a verification code
 * to either the domestic or the overseas base URL, chosen by the "China_serve" preference. Once
 * sent, a clipboard listener copies the first 4 to 6 digit run from any copied text into the code
 * field. The login button sends the phone and code in the URL path with a stored Cookie header. On
 * success it passes the returned user fields to MainInterfaceActivity and finishes. The
 * preferences in mSp, the countdown timer and the clipboard listener are shared across these steps
 * and released in onDestroy.
 */
package com.selnelix.itranslation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Cached Cookie header value; empty means not loaded yet or no cookie stored. The code button
     * clears it so the next login's getHeaders reloads it from fileService.
     */
    private String localCookieStr = "";
    private SharedPreferences mSp;
    private EditText userTel;
    private EditText vCode;
    private Button loginApp;
    private Button codeButton;
    private Dialog mDialog;
    /**
     * Language tag from preferences; empty keeps the system language. Only the exact value "zh-CN"
     * selects the Chinese privacy layout and text, and any other value, including empty, gets the
     * English ones.
     */
    private String local = "";

    private FileService fileService;
    private TextView serviceStatusTextView;

    private Configuration config;
    private Resources resources;
    private DisplayMetrics metrics;

    private LinearLayout userNumberLayout ;
    private LinearLayout userCodeLayout ;

    private LocationHelper locationHelper;
    /**
     * Replaced on each code request; get_Vcode's failure callbacks cancel it, so it must be
     * assigned before get_Vcode runs.
     */
    private CountDownTimer timer;
    /**
     * Non-null once registered; watchClipboard uses it to avoid adding a second listener, and
     * onDestroy removes it.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSp = getSharedPreferences("yuntrans", MODE_PRIVATE);
        local = mSp.getString("local","");     //默认系统当前语言

        //设置语言资源
        if (local != null && local.length() > 0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            // The locale is applied before setContentView so that strings inflated from the layout
            // resolve in the chosen language.
            config.setLocale(Locale.forLanguageTag(local)); //立即生效

            resources.updateConfiguration(config,metrics);
        }

        setContentView(R.layout.login);

        // 检查是否已同意隐私政策
        SharedPreferences sharedPreferences = getSharedPreferences("file",Context.MODE_PRIVATE);
        // Consent lives in a separate "file" preferences store, written by onClickAgree and read
        // again by privacyCheck.
        boolean isAgree = sharedPreferences.getBoolean("AGREE",false);
        if(isAgree){
            // Created here only when consent was already given; otherwise onClickAgree creates it
            // after the user agrees.
            locationHelper = new LocationHelper(this, getApplicationContext());
            // 重置定位标志
            locationHelper.resetLocationFlag();
        }

        privacyCheck();

        userTel = findViewById(R.id.editText_name);
        vCode  = findViewById(R.id.editText_code);
        loginApp = findViewById(R.id.button_login);
        codeButton  = findViewById(R.id.get_Vcode);
        codeButton.setTag(false);

        serviceStatusTextView = findViewById(R.id.service_status); // TextView ID
        // Clearing the padding and both kinds of minimum size lets the button shrink to fit its
        // changing countdown label.
        codeButton.setPadding(0, 0, 0, 0);
        codeButton.setMinimumHeight(0);
        codeButton.setMinimumWidth(0);
        codeButton.setMinWidth(0);
        codeButton.setMinHeight(0);

        // Must follow the lookup of serviceStatusTextView, which updateTextView writes into.
        updateTextView();

        fileService = new FileService(LoginActivity.this);
        Map<String, String> map = fileService.getUserInfo();

        if (map.get("userTel") != "") {
            userTel.setText(map.get("userTel"));
        }

        loginApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userTelStr = userTel.getText().toString();
                String vCodeStr = vCode.getText().toString();

                if (userTelStr.equals("") || vCodeStr.equals("")) {
                    showToast(getString(R.string.login9));
                } else {
                    // Disabled to stop duplicate login requests while one is in flight; login's
                    // failure paths re-enable it and restore its label.
                    loginApp.setClickable(false);
                    loginApp.setText(R.string.login10);
                    login(userTelStr, vCodeStr);
                }

            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the cached cookie makes the next login request read the cookie again
                // from fileService.
                localCookieStr = "";
                codeButton.setText(R.string.login11);
                v.setClickable(false);
                String userTelStr = userTel.getText().toString();

                if (userTelStr.equals("")) {
                    showToast(getString(R.string.login12));
                    codeButton.setClickable(true);
                    codeButton.setText(R.string.login4);
                } else {

                    // Counts 60,000 ms in 1,000 ms ticks, and the label shows whole seconds left
                    // by integer division: with 42,500 ms left it ends in "(42)". onFinish
                    // restores the button after the minute.
                    timer = new CountDownTimer(1 * 60 * 1000, 1 * 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            String localeString = getString(R.string.login11) + "(" + millisUntilFinished / 1000 + ")";
                            codeButton.setText(localeString);
                        }
                        @Override
                        public void onFinish() {
                            v.setClickable(true);
                            codeButton.setText(R.string.login4);
                        }
                    }.start();
                    // Called after the timer starts, because the request's callbacks may cancel
                    // it.
                    get_Vcode(userTel.getText().toString());

                }
            }
        });


        serviceStatusTextView.setOnClickListener(v -> showServiceSelectionDialog());

        // 切换到邮箱登录
        findViewById(R.id.mail_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginMailActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so Back from the mail login does not return to
                // it.
                finish();
            }
        });

    }

    /**
     * Handler for the privacy dialog's agree button. It stores consent, creates the LocationHelper
     * if onCreate skipped it, then offers the location dialog.
     */
    public void onClickAgree(View v){
        mDialog.dismiss();
        getSharedPreferences("file", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("AGREE", true)
                .apply();

        if(locationHelper == null){
            locationHelper = new LocationHelper(this, getApplicationContext());
            // 重置定位标志
            locationHelper.resetLocationFlag();
        }
        showLocationPermissionDialog(locationHelper);
    }

    /**
     * 隐私弹窗中"不同意"选项的点击事件
     */
    public void onClickDisagree(View v){
        // 非常简单粗暴地直接退出应用程序
        System.exit(0);
    }
    /**
     * 隐私弹窗
     */
    public void showPrivacy(String fileName) {
        // Returns null if the asset cannot be opened, leaving the content view without text.
        String text = initAssets(fileName);
        View contentView;
        if(local.equals("zh-CN")) {
            contentView = LayoutInflater.from(this).inflate(R.layout.privacy_show, null);
            TextView title_tv = contentView.findViewById(R.id.pr_tv_title);
            title_tv.setText("隐私政策授权提示");
        }
        else {
            contentView = LayoutInflater.from(this).inflate(R.layout.privacy_show_en, null);
            TextView title_tv = contentView.findViewById(R.id.pr_tv_title);
            title_tv.setText("Privacy Policy Authorization Notice");
        }

        TextView content_tv = contentView.findViewById(R.id.pr_tv_content);
        content_tv.setText(text);

        // The window exists only after show(), so sizing happens afterwards.
        mDialog = new AlertDialog.Builder(this).setView(contentView).show();

        DisplayMetrics dm2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm2);
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // The dialog is sized from the screen: on a 1080×2340 display it becomes 864 pixels wide
        // (1080*4/5) and 1170 pixels tall.
        params.width = dm2.widthPixels * 4/5; //宽度为屏幕宽度的 4/5

        params.height = dm2.heightPixels * 1/2;
        // Not cancelable, so Back or an outside tap cannot dismiss it; the user must use one of
        // the dialog's own buttons.
        mDialog.setCancelable(false);
        mDialog.getWindow().setAttributes(params);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    /**
     * assets文件中读取隐私记录文件
     */
    public String initAssets(String fileName) {
        AssetManager assetManager = getAssets();
        String text = null;
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream open = assetManager.open(fileName)) {
            text = getString(open);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     *  文件读取隐私内容
     */
    public static String getString(InputStream in) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            // readLine strips each line ending, and every line, including the last, gets "\n"
            // back, so "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     *  隐私保护政策检查，判断是否同意隐私政策，若未同意，则出动此组件。
     */
    public void privacyCheck(){
        SharedPreferences sp = getSharedPreferences("file", Context.MODE_PRIVATE);
        Boolean agree = sp.getBoolean("AGREE", false);
        // 检查
        if (!agree) {
            // Same language rule as showPrivacy: only "zh-CN" picks the Chinese file.
            if(local.equals("zh-CN"))
                showPrivacy("privacy.txt");
            else {
                showPrivacy("privacy_en.txt");
            }
        }
    }

    /**
     * Listens for clipboard changes and copies a verification code into vCode. It returns early if
     * a listener is already registered, so repeated code requests add only one.
     */
    public void watchClipboard(){
        // 监听器只添加一次，onDestroy 时移除
        if (clipListener != null) return;
        //开启 监听器，当剪贴板数据发生变化时调用
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                // 当剪贴板的数据被改变，我们就可以在这里处理一些事情
                Log.d("TAG", "onPrimaryClipChanged: 剪贴板中的数据改变");
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    // 获取剪贴板中的文本内容
                    CharSequence text = clipData.getItemAt(0).getText();
                    if (text != null) {
                    // Greedy and left-to-right, so the first run of at least 4 digits is taken and
                    // capped at 6: "code 1234567" yields "123456", and "12 34567" yields "34567".
                    Pattern pattern = Pattern.compile("(\\d{4,6})");
                    Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {

                    String code = matcher.group(0);
                    // 处理粘贴的文本内容
                    vCode.setText(code);

                }
                    }

                }
            }
        };
        clipboard.addPrimaryClipChangedListener(clipListener);
    }
    private void getCode(Context context, String text) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        String regEx = "(\\d{4,6})";
        // 验证码可能是 4 到 6 位
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()){
            //group(0)为匹配到的数字
            String code=matcher.group(0);
            //设置内容到剪贴板
            cm.setPrimaryClip(ClipData.newPlainText("Label", code));
            Toast.makeText(context, "验证码复制成功，请粘贴", Toast.LENGTH_SHORT).show();
            Log.d("TAG", "onReceive: "+code);
        }else{
            Toast.makeText(context, "未检测到验证码，请手动输入", Toast.LENGTH_SHORT).show();
            Log.d("TAG", "onReceive: 未检测到验证码");
        }
    }
    /**
     * Centers the short toast on screen; the other toasts in this class use the same placement.
     */
    public void showToast(String str) {
        Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }

    public void get_Vcode(String tel) {
        final RequestQueue queue  = AppInfo.requestQueue;

        // The phone text is appended to the path as typed: with phone 12345 the URL ends
        // "/api/getcode/12345".
        String yunUrl = getString(R.string.yuntrans_url) + "/api/getcode/" + tel;

        // 如果服务选择是国际版，请求国际版的服务器
        if(mSp.getBoolean("China_serve", true) != true){
            yunUrl = getString(R.string.yuntrans_oversea_url) + "/api/getcode/" + tel;
        }

        mJsonRequest jsonRequest = new mJsonRequest(yunUrl,
                null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.get("result").toString();
                            // Only these two exact result texts are handled; any other result
                            // shows nothing and lets the countdown keep running.
                            if (result.equals("发送成功")) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.login13, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                                toast.show();

                            }else if (result.equals("发送失败")){
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.login16, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                                toast.show();

                                // On failure the countdown stops early and the button returns to
                                // its normal label so the user can retry at once.
                                timer.cancel();
                                codeButton.setClickable(true);
                                codeButton.setTag(false);
                                codeButton.setText(R.string.login4);


                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(getString(R.string.network_check));
                timer.cancel();
                codeButton.setClickable(true);
                codeButton.setText(R.string.login4);
            }
        });
        queue.add(jsonRequest);
        // Starts clipboard watching once the code request is queued; later calls return at the
        // listener guard.
        watchClipboard();
    }

    public void login(final String tel, final String code) {
        if (MainInterfaceActivity.cookie != null) {
            fileService.saveCookie(MainInterfaceActivity.cookie);
        }

        final RequestQueue queue  = AppInfo.requestQueue;

        // Phone and code both go in the path: phone 12345 with code 6789 gives
        // ".../api/msglogin/12345/6789".
        String yunUrl = getString(R.string.yuntrans_url) + "/api/msglogin/" + tel + "/" + code;

        // 如果服务选择是国际版，请求国际版的服务器
        if(mSp.getBoolean("China_serve", true) != true){
            yunUrl = getString(R.string.yuntrans_oversea_url) + "/api/msglogin/" + tel + "/" + code;
        }

        mJsonRequest jsonRequest = new mJsonRequest(yunUrl,
                null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {

                        try {

                            // The two known texts map to localized toasts. Any other result is
                            // shown raw only when no return_code is present, so a response
                            // carrying both is decided by the return_code block below.
                            if (response.has("result")) {
                                String result = response.getString("result");

                                if (result.equals("请发送验证码")){
                                    showToast(getString(R.string.please_get_the_verification_code_first));
                                    loginApp.setClickable(true);
                                    loginApp.setText(R.string.login6);

                                }
                                else if (result.equals("验证码不正确")){
                                    showToast(getString(R.string.incorrect_verification_code));
                                    loginApp.setClickable(true);
                                    loginApp.setText(R.string.login6);
                                }
                                else if (!response.has("return_code")) {
                                    showToast(result);
                                    loginApp.setClickable(true);
                                    loginApp.setText(R.string.login6);
                                }
                            }

                            if (response.has("return_code")) {
                                String return_code = response.getString("return_code");
                                // An ERROR reply re-enables both buttons. The code button becomes
                                // usable again while its timer may still be running, and that
                                // timer's onFinish later resets the label again.
                                if (return_code.equals("ERROR")) {
                                    showToast(response.getString("return_msg"));
                                    codeButton.setClickable(true);
                                    codeButton.setText(R.string.login4);
                                    loginApp.setClickable(true);
                                    loginApp.setText(R.string.login6);

                                } else {
                                    // The success path needs "phone", "username", "name" and
                                    // "appkey". If one is missing, a JSONException jumps to the
                                    // catch before any navigation, which re-enables the button.
                                    MainInterfaceActivity.userTel = response.getString("phone");

                                    showToast(getString(R.string.login7));
                                    final Intent intent = new Intent(LoginActivity.this, MainInterfaceActivity.class);
                                    intent.putExtra("userName", response.getString("username"));
                                    intent.putExtra("realName", response.getString("name"));
                                    intent.putExtra("appKey", response.getString("appkey"));
                                    intent.putExtra("isEmail", false);
                                    // Result code 2 is set on the returned intent before the main
                                    // screen starts and this one finishes.
                                    setResult(2, intent);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.login8));
                            loginApp.setClickable(true);
                            loginApp.setText(R.string.login6);
                        }  finally {
                            // Runs after every parse outcome, success included, passing the
                            // current static cookie to fileService.
                            fileService.saveCookie(MainInterfaceActivity.cookie);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Toast toast = Toast.makeText(getApplicationContext(), R.string.login8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

                loginApp.setClickable(true);
                loginApp.setText(R.string.login6);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // The cookie is loaded at most once per empty cache; if it is still empty
                // afterwards, no Cookie header is added.
                if (localCookieStr.equals("")) {
                    localCookieStr = fileService.getCookie();

                }
                if (!localCookieStr.equals("")) {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Cookie", localCookieStr);

                    return headers;
                }

                    // With no cookie, the request's default headers are used.
                    return super.getHeaders();

            }
        };
        queue.add(jsonRequest);
    }


    /**
     * Agreeing hands off to LocationHelper and refreshes the status label. Refusing stores the
     * domestic service and marks "haveLocation" true so the choice is recorded.
     */
    private void showLocationPermissionDialog(LocationHelper locationHelper) {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("获取您的定位信息可以帮助选择最优服务，是否允许？")
                .setPositiveButton("同意", (dialog, which) -> {
                    locationHelper.initLocation();
                    updateTextView();
                })
                .setNegativeButton("放弃", (dialog, which) -> {
                    Toast.makeText(this, "默认使用国内版服务", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putBoolean("China_serve", true).apply();
                    // Both puts go through the same editor, so this second apply also carries the
                    // earlier China_serve value.
                    editor.putBoolean("haveLocation", true).apply();
                    updateTextView();
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so LocationHelper can react to the permission request it made; it is null when
        // consent was never given.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 传递权限结果给LocationHelper
        if (locationHelper != null) {
            locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases what this activity started: the LocationHelper's receiver, a running countdown,
        // and the clipboard listener registered on the application context.
        super.onDestroy();
        // 注销 BroadcastReceiver
        if (locationHelper != null) {
            locationHelper.unregisterGPSReceiver();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (clipListener != null) {
            ((ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        }
    }

    // 更新 TextView 使其显示服务类型
    private void updateTextView() {
        // Defaults to domestic when nothing has been stored, matching the default used for the
        // request URLs.
        boolean isChinaServer = mSp.getBoolean("China_serve", true);
        String serviceStatus = isChinaServer ? "国内版服务" : "国际版服务";
        serviceStatusTextView.setText(serviceStatus);
    }

    // 显示服务器选择弹窗
    private void showServiceSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择服务器");

        String[] options = {"国内版服务", "国际版服务"};  // 定义选项内容

        // Each selection writes the preference immediately, so the next code or login request uses
        // the new base URL.
        builder.setItems(options, (dialog, which) -> {
            // 获取选择的服务器类型
            boolean isChinaServer = (which == 0);  // 0 表示国内版, 1 表示国际版

            // 保存到 SharedPreferences
            mSp.edit().putBoolean("China_serve", isChinaServer).apply();

            // 更新文本内容
            updateTextView();

            // 显示选择的服务器
            String selected = isChinaServer ? "已切换至国内版服务" : "已切换至国际版服务";
            Toast.makeText(this, selected, Toast.LENGTH_SHORT).show();
        });

        // 显示对话框
        builder.show();
    }
}
