/*
 * Holds app-wide keys and shared objects as static fields. When the process starts, onCreate
 * creates the shared Volley request queue and sets up the global image loader, so these statics
 * are usable only after it has run.
 */
package com.selnelix.itranslation;

import android.app.Application;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AppInfo extends Application { //全局的类

    //科大讯飞语音处理appid
    public static String XUNFEI_APPID = "YOUR_XUNFEI_APPID";
    //Bmob服务的appid
    public static String BMOB_APPID = "YOUR_BMOB_APPID";
    //Afanda新闻字峰接口
    public static String AFANDA_DATA = "YOUR_AFANDA_KEY";

    //百度翻译开放平台appid 和 密钥
    public static String BAIDU_TRANSLATION_APPID = "YOUR_BAIDU_TRANSLATION_APPID";
    public static String BAIDU_TRANSLATION_KEY = "YOUR_BAIDU_TRANSLATION_KEY";

    public static String APP_CACHE_DIRNAME = "/webcache";

    /**
     * Null until onCreate runs; it is built on the application context, not on an activity.
     */
    public static  RequestQueue requestQueue; //请求队列对象

    public static DisplayMetrics screen;   //手机 屏幕的信息



    //全局单例类
    @Override
    public void onCreate() {
        super.onCreate();

        // Only allocated here, so every metric stays zero until some caller fills it.
        screen = new DisplayMetrics();  //初始化 手机屏幕

        //初始化 成员变量 对象
        requestQueue=Volley.newRequestQueue(getApplicationContext()); //初始化一个请求队列，配套框架进行用

        //初始化 全局 图片读取器
        ImageLoaderConfiguration conf=new ImageLoaderConfiguration.Builder(this)
                //打印调式日志
                .writeDebugLogs()
                .memoryCacheExtraOptions(131,96)
                .build();
        // Must run before any ImageLoader use; bitmaps kept in its memory cache are capped at 131
        // by 96 pixels.
        ImageLoader.getInstance().init(conf);

    }
}
