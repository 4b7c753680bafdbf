/*
 * Fetches the translation language table and service URLs from a parameters endpoint on a
 * background thread and hands them to a ResultsCallback. get_language posts the project name as
 * JSON, stores the "parameters" and "urls" arrays in fields, and then calls generate_map, which
 * builds two maps and reports "OK". Non-success responses and exceptions instead report null maps
 * with a message starting "ERROR:". The callback runs on the worker thread, so receivers must
 * switch threads before touching views.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageCode {
    public interface ResultsCallback {
        /**
         * result is "OK" when both maps are filled. Otherwise both maps are null and result holds
         * "ERROR:" followed by the server's error text or the exception.
         */
        void language_code_result(Map<Integer, List<String>> language_code_map,
                                  Map<String,String> urls_map,
                                  String result);
    }

    private ResultsCallback mResultsCallback;

    /**
     * Set only by get_language and read by generate_map, so generate_map must not run before a
     * successful fetch.
     */
    private JSONArray language_JSONArray;
    private JSONArray urls_JSONArray;

    private Context context;
    private String project;

    /**
     * Read once when the class loads; the system property, when set, replaces the built-in
     * parameters endpoint.
     */
    private static final String language_list_url = System.getProperty("yuntrans.parameters_url", "http://203.0.113.10/v1/api/get_parameters");

    LanguageCode(ResultsCallback resultsCallback, Context context, String project) {
        mResultsCallback = resultsCallback;
        this.context = context;
        this.project = project;
    }

    public void get_language() {
        Log.e("TAG", "get_language: ");
        new Thread(new Runnable() {
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Map<String, String> params = new HashMap<>();
                params.put("project", project);
                JSONObject jsonObject = new JSONObject(params);

                RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                String url = language_list_url;
                // With China_serve set to false, the global parameters endpoint is used; the
                // default of true keeps the configured one.
                if (!context.getSharedPreferences("yuntrans", Context.MODE_PRIVATE).getBoolean("China_serve", true))
                    url = "http://global-service.example/v1/api/get_parameters";
                Request request = new Request.Builder()
                        .post(requestBody)
                        .url(url)
                        .build();

                Response response;
                try {
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        JSONObject response_json = new JSONObject(result);

                        language_JSONArray = response_json.getJSONArray("parameters");
                        urls_JSONArray = response_json.getJSONArray("urls");
                        generate_map();
                    }else {
                        // The error body is expected to be JSON with an "error" field; a non-JSON
                        // body throws and is reported through the catch instead.
                        String result = response.body().string();
                        JSONObject response_json = new JSONObject(result);

                        mResultsCallback.language_code_result(null,null, "ERROR:"+response_json.get("error").toString());

                    }
                } catch (Exception e) {
                    e.getStackTrace();
                    mResultsCallback.language_code_result(null, null, "ERROR:" + e);
                }
            }
        }).start();

    }

    /**
     * Each parameters entry becomes a list of ten strings keyed by its integer "order", and the
     * index comments give each position: index 1 is nmt_code, for example, and index 3 is
     * tts_code. An entry missing any of these keys throws JSONException, and only that entry is
     * skipped. When two entries share an order, the later one wins.
     */
    public void generate_map() {
        Log.e("TAG", "generate_map: ");
        Map<Integer, List<String>> language_code_map = new HashMap<>();
        Map<String, String> urls_map = new HashMap<>();
        for (int i = 0; i < language_JSONArray.length(); i++) {
            try {
                List<String> language_code_list =  new ArrayList<>();
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("language")); // 0
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("nmt_code")); // 1
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("asr_code")); // 2
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("tts_code")); // 3
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("sound_male")); // 4
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("sound_female")); // 5
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("language2")); // 6
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("res")); // 7
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("yuntrans_asr_engine")); // 8
                language_code_list.add(language_JSONArray.getJSONObject(i).getString("language3")); // 9
                language_code_map.put(language_JSONArray.getJSONObject(i).getInt("order"), language_code_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < urls_JSONArray.length(); i++) {
            try {
                // Maps service_name to url; a repeated service_name keeps the last url.
                urls_map.put(urls_JSONArray.getJSONObject(i).getString("service_name"), urls_JSONArray.getJSONObject(i).getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mResultsCallback.language_code_result(language_code_map, urls_map,"OK");

    }
}
