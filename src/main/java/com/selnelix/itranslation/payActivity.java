/*
 * Runs a WeChat Pay purchase for one traffic package. onCreate applies the saved locale, binds the
 * views in initUI and calls initDatas, which shows the price and name from the launching intent
 * and, for four known package names, fetches an order through placeAnOrder on a background thread.
 * That order fills price, order_id and package_name, which chooseWeChat posts to the server when
 * the pay button is tapped with the checkbox set. The prepay data in the reply go to payAnOrder,
 * which signs them through genPayReq and createSign and sends a PayReq through the WeChat SDK.
 * initUI has to run before initDatas, because placeAnOrder shows the loading dialog that initUI
 * creates.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @Description: 微信支付界面
 */
public class payActivity extends AppCompatActivity {
    private DisplayMetrics metrics;
    private Configuration config;
    private Resources resources;

    private TextView payInfo;
    private TextView payMoney;
    private CheckBox choice1;
    private Button payBtn;
    private ImageButton back;
    /**
     * Mirrors choice1: initDatas sets it to true and the checkbox listener updates it; while it is
     * false the pay button does nothing.
     */
    private boolean wechat;
    private IWXAPI api;
    private FileService fileService;
    private LoadingView loadingView;
    private String cookie;
    /**
     * order_id, package_name and price are written by the placeAnOrder thread and read by the
     * chooseWeChat thread; they stay null until an order response has been parsed.
     */
    private String order_id;
    private String package_name;
    private String price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setContentView(R.layout.pay_layout);
        initUI();
        initDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                //左滑动画效果
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
        choice1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    wechat=true;
                }else {
                    wechat=false;
                }
            }
        });

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog shown here is dismissed only in payAnOrder, after the SDK request has
                // been sent.
                if (wechat){
                    loadingView.show();
                    chooseWeChat();
                }
            }
        });
    }

    public void initUI(){
        loadingView = new LoadingView(this, R.style.CustomDialog);
        back = findViewById(R.id.pay_back);
        payInfo = findViewById(R.id.pay_info);
        payMoney = findViewById(R.id.pay_money);
        choice1 = findViewById(R.id.pay_checkBox1);
        payBtn = findViewById(R.id.pay_payBtn);
    }

    public void initDatas(){
        fileService = new FileService(this);
        cookie = fileService.getCookie();
        Intent intent = getIntent();
        // The incoming price already has the list screen's label in front of it, and pay2 is added
        // before that.
        payMoney.setText(getString(R.string.pay2)+intent.getStringExtra("price"));
        payInfo.setText(getString(R.string.pay1) +intent.getStringExtra("name"));
        // The checked-change listener is attached only after initDatas returns, so this setChecked
        // does not fire it and wechat has to be set directly below.
        choice1.setChecked(true);
        wechat = true;
        // 根据套餐名称选择对应的下单编号
        if (intent.getStringExtra("name").equals("流量套餐1")){
            placeAnOrder("2");
        }else if (intent.getStringExtra("name").equals("流量套餐2")){
            placeAnOrder("3");
        }else if (intent.getStringExtra("name").equals("流量套餐3")){
            placeAnOrder("4");
        }else if (intent.getStringExtra("name").equals("流量套餐4")){
            placeAnOrder("5");
        }
    }

    /**
     * 去下单
     */
    public void placeAnOrder(final String purchaseId){
        // Shown on the calling thread; the worker dismisses it only after a successful response
        // has been parsed.
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                // purchaseId is appended as a path segment, e.g. "/api/purchaseorder/3" for the
                // second package name.
                String path = getString(R.string.yuntrans_url) + "/api/purchaseorder/" + purchaseId;
                SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
                if(!preferences.getBoolean("China_serve", true)) {
                    //请求国外服务器
                    path = getString(R.string.yuntrans_oversea_url) + "/api/purchaseorder/" + purchaseId;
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
                        // These three values become the body of the later wechatinterface request;
                        // a missing key throws at that point, and the fields after it are not set.
                        price = jsonObject.getString("price");
                        order_id = jsonObject.getString("order_id");
                        package_name = jsonObject.getString("package_name");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
    }

    /**
     * 与微信服务器也交互，去发起支付
     */
    public void payAnOrder(HashMap<String, String> map){
        String appId = getString(R.string.we_chat_AppID);
        String partnerId = getString(R.string.we_chat_Partnerid);
        // The API object is created and registered with the same app id that is then put into the
        // request.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        final PayReq req = new PayReq();
        req.appId =appId;  //AppID
        req.partnerId = map.get("partnerId");//商户号
        req.prepayId = map.get("prepayId");  //预支付订单号
        req.nonceStr = map.get("nonceStr");  // 随机串，防重发订单号
        req.timeStamp = map.get("timeStamp");  // 时间戳
        // packageValue must be the same value genPayReq puts into the signed parameters, or the
        // signature will not match the request.
        req.packageValue = "Sign=WXPay";   //固定值
        req.signType = "MD5";
        // The signature is computed here from the request fields; the "sign" entry the server put
        // in map is not used.
        req.sign = genPayReq(map);   //签名
        // payAnOrder is called from the chooseWeChat worker thread, so this send and the dismiss
        // below run there as well.
        api.sendReq(req);    // 发起一个调起支付的请求
        loadingView.dismiss();
    }

    /**
     * 选择微信支付
     */
    public void chooseWeChat(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                HashMap<String, String> jsonParams = new HashMap<String, String>();
                jsonParams.put("order_id", order_id);
                jsonParams.put("package_name", package_name);
                jsonParams.put("price", price);
                RequestBody requestBody = RequestBody.create(JSON, new JSONObject(jsonParams).toString());
                OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                String path = getString(R.string.yuntrans_url) + "/api/wechatinterface";
                SharedPreferences preferences = getSharedPreferences("yuntrans", MODE_PRIVATE);
                if(!preferences.getBoolean("China_serve", true)) {
                    //请求国外服务器
                    path = getString(R.string.yuntrans_oversea_url) + "/api/wechatinterface";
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
                        HashMap<String, String> map = new HashMap<>();
                        // Server keys are renamed to the camelCase keys that payAnOrder and
                        // genPayReq read; e.g. mch_id becomes partnerId.
                        map.put("prepayId", jsonObject.getString("prepayid")); //预支付订单号
                        map.put("nonceStr", jsonObject.getString("nonce_str"));//随机字符串
                        map.put("timeStamp", jsonObject.getString("timestamp"));//时间戳
                        map.put("partnerId", jsonObject.getString("mch_id"));//商户号
                        map.put("sign", jsonObject.getString("sign"));//签名
                        payAnOrder(map);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }).start();
    }

    /**
     * weChatSign
     */
    public static String createSign(String characterEncoding, SortedMap<Object, Object> parameters){
        StringBuffer sb = new StringBuffer();
        Set<?> es = parameters.entrySet();
        Iterator<?> it = es.iterator();
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            String k = (String)entry.getKey();
            Object v = entry.getValue();
            // Equality with "" skips only empty strings; empty values of other types are still
            // appended.
            if(null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)){
                sb.append(k + "=" + v + "&");
            }
        }
        sb.append("key=" + "YOUR_WECHAT_API_KEY");
        String sign = MD5Util.MD5Encode(sb.toString(), characterEncoding).toUpperCase();
        return sign;
    }

    private String genPayReq(HashMap<String, String> map) {
        // This PayReq only stages the values for the map below and is never sent.
        PayReq request = new PayReq();
        request.appId = getString(R.string.we_chat_AppID);
        request.partnerId = map.get("partnerId");
        request.prepayId= map.get("prepayId");
        request.packageValue = "Sign=WXPay";
        request.nonceStr= map.get("nonceStr");
        request.timeStamp= map.get("timeStamp");

        // The TreeMap sorts the lowercase keys as appid, noncestr, package, partnerid, prepayid,
        // timestamp, which sets the order createSign joins them in; these key names differ from
        // the PayReq field names.
        SortedMap<Object,Object> parameters = new TreeMap<Object,Object>();
        parameters.put("appid", request.appId);
        parameters.put("noncestr", request.nonceStr);
        parameters.put("package", request.packageValue);
        parameters.put("partnerid", request.partnerId);
        parameters.put("prepayid", request.prepayId);
        parameters.put("timestamp", request.timeStamp);
        return createSign("UTF-8",parameters);
    }
}
