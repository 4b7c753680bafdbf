/*
 * Collects a feedback title and body and posts them as JSON to the server's report endpoint,
 * closing the screen on success. onCreate applies the saved locale from the yuntrans preferences,
 * inflates the layout and wires three listeners. The back button closes the screen, the title
 * watcher turns the post button black or gray by whether the title has text, and the post click
 * calls postFeedback only while the button is black. postFeedback runs the request on a worker
 * thread and hands every toast, and the close, back to the UI thread through runOnUiThread, since
 * views may only be touched there.
 */
package com.selnelix.itranslation;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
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

public class feedbackActivity extends AppCompatActivity {
    /**
     * The watcher keeps one rule: post is black exactly while the title is non-empty. The body may
     * be empty and is still sent.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                post.setTextColor(Color.BLACK);
            } else {
                post.setTextColor(Color.GRAY);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private EditText title;
    private EditText text;
    private Button post;
    private ImageButton back;
    private FileService fileService;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String local = preferences.getString("local", "");
        // An empty saved value keeps the device locale. The change must come before setContentView
        // so the layout's strings resolve in the chosen locale.
        if (local != null && local.length() > 0) {
            resources = this.getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, metrics);
        }

        setContentView(R.layout.feedback);

        fileService = new FileService(this);

        title = findViewById(R.id.fb_text1);
        text = findViewById(R.id.fb_text2);

        back = findViewById(R.id.s_back_bt);
        post = findViewById(R.id.fb_post_bt);

        // Gray at start marks the button as not ready, matching the empty title.
        post.setTextColor(Color.GRAY);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() comes first so overridePendingTransition sets the animation for this
                // screen as it leaves.
                feedbackActivity.this.finish();
                feedbackActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);//设置出栈动画
            }
        });

        title.addTextChangedListener(titleWatcher);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color is the only ready flag. For example, typing one letter into the title
                // turns it black, and the next click sends both fields.
                if(post.getCurrentTextColor()==Color.BLACK) {
                    postFeedback(title.getText().toString(), text.getText().toString());
                }else{
                    Toast.makeText(feedbackActivity.this, getString(R.string.activity18), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends {"title", "content"} as JSON to /api/report on a new thread, because execute() blocks
     * and Android rejects network calls on the main thread. Connect and read each time out after
     * 10 seconds. The screen closes only on a success reply. A non-2xx status leaves it open with
     * no message; an exception (timeout, no connection, a reply without return_code) leaves it open
     * with the network notice.
     */
    public void postFeedback(final String title, final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Map<String, String> m = new HashMap<String, String>();
                m.put("title", title);
                m.put("content", content);

                // JSONObject escapes quotes and newlines in the user's text, so the body stays
                // valid JSON whatever is typed.
                JSONObject jsonObject = new JSONObject(m);
                RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                String url = getString(R.string.yuntrans_url) + "/api/report";

                SharedPreferences setting = getSharedPreferences("yuntrans", MODE_PRIVATE);
                // China_serve defaults to true, so without a stored setting the request goes to
                // yuntrans_url. Only an explicit false switches it to yuntrans_oversea_url.
                if (!setting.getBoolean("China_serve", true)) {
                    url = getString(R.string.yuntrans_oversea_url) + "/api/report";
                }

                // The value from fileService.getCookie() is sent as it is in the cookie header.
                String cookie = fileService.getCookie();
                final Request request = new Request.Builder().addHeader("cookie", cookie).post(requestBody).url(url).build();
                // try-with-resources closes the response on every path, including when parsing the
                // reply throws.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        String res = response.body().string();
                        JSONObject resultJson = new JSONObject(res);
                        String return_code = resultJson.get("return_code").toString();
                        // Only the exact string ERROR counts as failure. Any other return_code is
                        // treated as success, and a missing return_msg in the ERROR case throws
                        // and ends in the network notice.
                        if (return_code.equals("ERROR")) {
                            //提交失败
                            final String err = resultJson.get("return_msg").toString();
                            // The outer runOnUiThread already runs on the UI thread, so the inner
                            // call runs its task at once. The result is one toast of activity19
                            // followed by the server's return_msg, with the screen left open.
                            feedbackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    feedbackActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(feedbackActivity.this, getString(R.string.activity19) + err, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        } else {
                            //提交成功
                            feedbackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast and finish share one UI-thread task, so the
                                    // success notice is shown as the screen slides out to the
                                    // right.
                                    Toast.makeText(feedbackActivity.this, getString(R.string.activity20), Toast.LENGTH_SHORT).show();
                                    feedbackActivity.this.finish();
                                    feedbackActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // The stack trace goes to the log, and the user sees only the generic
                    // network_check text.
                    e.printStackTrace();
                    feedbackActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(feedbackActivity.this, getString(R.string.network_check), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
