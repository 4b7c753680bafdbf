/*
 * Runs the email sign-in screen: it applies the saved locale, prefills the last used address, asks
 * the server to email a verification code, then sends a login request and opens
 * MainInterfaceActivity on success. The code button starts a 60-second countdown and calls
 * getVcode, and the login button calls login; the Volley callbacks of both re-enable the buttons
 * on failure. Both requests go through AppInfo.requestQueue, and the login request carries a
 * cookie taken from localCookieStr or, when that is empty, from FileService. The server is chosen
 * from the "China_serve" preference, read afresh on each request, so a change made in the service
 * dialog applies to the next call.
 */
package com.selnelix.itranslation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMailActivity extends AppCompatActivity {

    private ImageView phoneLogin;
    private EditText userMail;
    private EditText vCode;
    private Button loginApp;
    private Button codeButton;
    private String captcha;
    /**
     * Cookie sent by login's getHeaders; an empty value means reload it from FileService, and each
     * code-button click resets it to empty so the next login reads the stored cookie again.
     */
    private String localCookieStr = "";
    /**
     * Preferences file "yuntrans", holding "local" (a language tag) and "China_serve" (true for
     * the domestic server, which is also the default when unset).
     */
    private SharedPreferences mSp;
    private FileService fileService;
    /**
     * Countdown started by the code button just before getVcode runs, so getVcode's callbacks can
     * cancel it; onDestroy cancels it too.
     */
    private CountDownTimer timer;

    private TextView serviceStatusTextView; // TextView 用于显示服务状态

    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //语言切换
        mSp = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String local = mSp.getString("local", "");
        // The locale must be applied before setContentView so the layout and strings inflate in
        // the saved language; an empty tag keeps the system locale.
        if (local != null && local.length() > 0) {
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, metrics);
        }

        // initUI must run before initData and updateTextView, which use the views it looks up, and
        // all of them need the content view set here.
        setContentView(R.layout.login_mail);

        // UI初始化
        initUI();
        // 数据初始化
        initData();
        // 显示正在使用的接口线路
        updateTextView();

        // 为 TextView 设置点击事件
        serviceStatusTextView.setOnClickListener(v -> showServiceSelectionDialog());

        // 切换到手机登录
        phoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginMailActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // 登陆
        loginApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userMailString = userMail.getText().toString();
                String  vCodeString = vCode.getText().toString();
                // Only empty fields are rejected here; whether the code is correct is left to the
                // server.
                if(userMailString.equals("")||vCodeString.equals(""))
                {
                    showToast(getString(R.string.please_enter_correct_mail_verify_code));
                }
                else
                {
                    // 点击后不能再点击
                    loginApp.setClickable(false);
                    // The button stays disabled until a login callback re-enables it, which blocks
                    // a second request while one is pending.
                    loginApp.setText(R.string.login10);
                    login(userMailString,vCodeString);
                }
            }
        });

        //获取验证码
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //每次点击都清空cookie
                localCookieStr = "";
                //获取验证码后，文字直接改为正在获取验证码
                codeButton.setText(R.string.login11);
                //发完就变disable
                v.setClickable(false);
                //发送该邮箱的验证码
                if (userMail.getText().toString().equals("")) {
                    // Each rejection path undoes the disabling done above so the user can retry at
                    // once.
                    showToast(getString(R.string.mail_number_cannot_empty));
                    codeButton.setClickable(true);
                    codeButton.setText(R.string.login4);
                } else if (!userMail.getText().toString().contains("@")||!userMail.getText().toString().contains(".")){
                    showToast(getString(R.string.please_enter_valid_email));
                    codeButton.setClickable(true);
                    codeButton.setText(R.string.login4);
                } else {
                    //倒计时
                    timer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Shows the whole seconds left, truncated by integer division; for
                            // instance 42500 ms remaining displays 42.
                            String text = getString(R.string.login11) + "(" + millisUntilFinished / 1000 + ")";
                            codeButton.setText(text);
                        }

                        @Override
                        public void onFinish() {
                            //倒计时完毕才能重新发
                            v.setClickable(true);
                            // After a successful send, only the end of the countdown re-enables
                            // the button, so another code can be requested once the 60 seconds
                            // have run out.
                            codeButton.setText(R.string.login4);
                        }
                    }.start();
                    // The countdown starts before the request so the button stays locked while it
                    // is pending; getVcode cancels the timer and restores the button if sending
                    // fails.
                    getVcode(userMail.getText().toString());
                }
            }
        });
    }

    //初始化界面各项元素
    public void initUI() {
        phoneLogin = findViewById(R.id.phone_login);
        userMail = findViewById(R.id.editText_name);
        vCode = findViewById(R.id.editText_code);
        loginApp = findViewById(R.id.button_login);
        serviceStatusTextView = findViewById(R.id.service_status);
        codeButton = findViewById(R.id.get_Vcode);
        codeButton.setTag(false); // 初始化为false
    }

    /**
     * Strips the button's default padding and minimum size, creates the FileService that login and
     * its getHeaders depend on, and prefills the email field from the stored mail info unless the
     * stored address is an empty string.
     */
    public void initData() {
        // 清除控件的预设置的边框
        codeButton.setPadding(0, 0, 0, 0);
        codeButton.setMinimumHeight(0);
        codeButton.setMinimumWidth(0);
        codeButton.setMinWidth(0);
        codeButton.setMinHeight(0);
        fileService = new FileService(this);
        //从登陆文件获取信息
        Map<String, String> userInfo = fileService.getUserMailInfo();
        String userMailString = userInfo.get("userMail");
        if (Objects.equals(userMailString, "")) { } else {
            userMail.setText(userInfo.get("userMail"));
        }
    }

    public void login(String mail, String verifyCode) {
        // A non-null cookie held by MainInterfaceActivity is written to FileService first, so
        // getHeaders can read it back when localCookieStr is empty.
        if (MainInterfaceActivity.cookie != null)
            fileService.saveCookie(MainInterfaceActivity.cookie);
        // With no saved choice "China_serve" is true, so the domestic URL is used; false selects
        // the overseas URL.
        String serviceUrl = (this.mSp = getSharedPreferences("yuntrans", Context.MODE_PRIVATE)).getBoolean("China_serve", true) ?
                getString(R.string.yuntrans_url) : getString(R.string.yuntrans_oversea_url);
        Log.d("Activity", "!!! SERVICE URL : " + serviceUrl);
        AppInfo.requestQueue.add(
                new mJsonRequest(
                        serviceUrl + "/api/msglogin/" + mail + "/" + verifyCode,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.i("TAG", "onResponse: " + response);
                                    // A "result" field carries either one of two known server
                                    // messages, mapped to local strings, or, when no "return_code"
                                    // comes with it, any other message, which is shown as is; in
                                    // each case the login button is made usable again.
                                    if (response.has("result")) {
                                        String str = response.getString("result");
                                        if (str.equals("请发送验证码")) {
                                            showToast(getString(R.string.please_get_the_verification_code_first));
                                            loginApp.setClickable(true);
                                            loginApp.setText(R.string.login6);
                                        }
                                        else if (str.equals("验证码不正确")) {
                                            showToast(getString(R.string.incorrect_verification_code));
                                            loginApp.setClickable(true);
                                            loginApp.setText(R.string.login6);
                                        }
                                        else if (!response.has("return_code")) {
                                            showToast(str);
                                            loginApp.setClickable(true);
                                            loginApp.setText(R.string.login6);
                                        }
                                    }

                                    // A "return_code" of "ERROR" shows "return_msg" and re-enables
                                    // both buttons; any other value counts as success, which needs
                                    // "phone", "name" and "appkey" in the reply or the
                                    // JSONException path below runs.
                                    if (response.has("return_code")) {
                                        String returnCode = response.getString("return_code");
                                        if (returnCode.equals("ERROR")) {
                                            showToast(response.getString("return_msg"));
                                            codeButton.setClickable(true);
                                            codeButton.setText(R.string.login4);
                                            loginApp.setClickable(true);
                                            loginApp.setText(R.string.login6);
                                        } else {
                                            // The phone number goes into a static field of
                                            // MainInterfaceActivity instead of into the intent.
                                            MainInterfaceActivity.userTel = response.getString("phone");
                                            showToast(getString(R.string.login7));
                                            // The intent carries the email as userName and isEmail
                                            // true, and result code 2 is set before this screen
                                            // finishes.
                                            Intent intent = new Intent(LoginMailActivity.this, MainInterfaceActivity.class);
                                            intent.putExtra("userName", mail);
                                            intent.putExtra("realName", response.getString("name"));
                                            intent.putExtra("appKey", response.getString("appkey"));
                                            intent.putExtra("isEmail", true);
                                            LoginMailActivity.this.setResult(2, intent);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached when a success reply lacks a required field; the
                                    // generic failure message is shown and login is re-enabled.
                                    e.printStackTrace();
                                    showToast(getString(R.string.login8));
                                    loginApp.setClickable(true);
                                    loginApp.setText(R.string.login6);
                                } finally {
                                    // Runs after every parsed reply, success or not, storing
                                    // whatever cookie MainInterfaceActivity holds at that point.
                                    fileService.saveCookie(MainInterfaceActivity.cookie);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network or HTTP failure only the login button is restored;
                                // the code countdown keeps running.
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.login8, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                                loginApp.setClickable(true);
                                loginApp.setText(R.string.login6);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // localCookieStr is cached across calls; when empty it is reloaded from
                        // FileService, and if that is empty as well the request goes out with
                        // Volley's default headers and no Cookie.
                        if (localCookieStr.equals("")) {
                            localCookieStr = fileService.getCookie();
                        }

                        if (!localCookieStr.equals("")) {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Cookie", localCookieStr);
                            return headers;
                        }

                        return super.getHeaders();
                    }
                });
    }

    /**
     * Asks the selected server to email a code to the address, using the domestic host unless
     * "China_serve" is false.
     */
    public void getVcode(String mail) {
        RequestQueue requestQueue = AppInfo.requestQueue;
        String yuntrans_url = "http://translate-service.example/api/getemail/" + mail;
        String yuntrans_oversea_url = "http://speech.translate-service.example/api/getemail/" + mail;
        SharedPreferences sp = this.getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        if (!sp.getBoolean("China_serve", true)) {
            yuntrans_url = yuntrans_oversea_url;
        }
        mJsonRequest jsonObjectRequest = new mJsonRequest(yuntrans_url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A reply without "result" throws here; the catch below only logs it,
                            // so the countdown keeps running.
                            String str = response.get("result").toString();
                            // A success reply leaves the countdown going, while the failure reply
                            // stops it and re-enables the button at once.
                            if (str.equals("发送成功")) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.login13, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            } else if (str.equals("发送失败")) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.email_verification_failed, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                                timer.cancel();
                                codeButton.setClickable(true);
                                codeButton.setTag(false);
                                codeButton.setText(R.string.login4);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        e.getMessage();
                        // Any network failure also cancels the countdown and restores the button
                        // so the user can retry.
                        showToast(getString(R.string.network_check));
                        timer.cancel();
                        codeButton.setClickable(true);
                        codeButton.setText(R.string.login4);
                    }
                });
        //超时设置
        int time = 40000;
        // Each attempt waits up to 40000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(time,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时停止倒计时
        if (timer != null) {
            // Cancelling keeps onTick and onFinish from touching the button after the screen is
            // gone; timer is null when no code was requested.
            timer.cancel();
        }
    }

    public void showToast(String str) {
        Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    //更新当前正在使用的接口线路
    private void updateTextView() {
        // 从SharedPreferences获取当前设置的服务器
        boolean useChinaServer = mSp.getBoolean("China_serve", true);
        // Reads "China_serve" each time, with true as the default, so the label matches the server
        // that login and getVcode will use.
        serviceStatusTextView.setText(useChinaServer ? "国内版服务" : "国际版服务");
    }

    // 显示服务选择的对话框
    private void showServiceSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择服务器");

        String[] items = {"国内版服务", "国际版服务"};
        // Item 0 selects the domestic server and item 1 the international one; apply writes the
        // choice asynchronously, but later reads of mSp see it at once.
        builder.setItems(items, (dialog, which) -> {
            // 根据用户的选择，更新 SharedPreferences 和 UI
            boolean useChinaServer = (which == 0);
            mSp.edit().putBoolean("China_serve", useChinaServer).apply();
            updateTextView();
            // 显示 Toast 提示用户已切换服务
            Toast.makeText(LoginMailActivity.this, useChinaServer ? "已切换至国内版服务" : "已切换至国际版服务", Toast.LENGTH_SHORT).show();
        });

        builder.show();
    }
}
