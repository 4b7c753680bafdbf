/*
 * Shows a bottom share sheet for a translated text and sends the text to one of three targets
 * through the WeChat and QQ SDKs. The constructor looks up the buttons in the given view,
 * registers with WeChat and shows the dialog at once. One shared click listener routes by view id:
 * cancel closes the dialog, WeChat chat sends a webpage card, WeChat Moments sends plain text, and
 * QQ sends through the Tencent instance. If the target client is missing, a toast is shown and its
 * website opens in a browser. QQ results return through onActivityResult to the listener that
 * shareToQQ stored.
 */
package com.selnelix.itranslation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;

//点击分享按钮后弹出的选择分享列表
public class shareToApps extends Activity{
    private IWXAPI weChatApi; //微信API
    private Context mContext;
    private Tencent mTencent; //腾讯API
    private QQShareListener mQQShareListener; //QQ监听器
    private Bundle params; //发给QQ的信息包

    private AlertDialog dialog; //最底下弹出的分享项目清单
    private TextView shareText1, shareText2, shareText3; //分享项目文字
    private ImageButton shareButton1, shareButton2, shareButton3; //分享项目按钮
    private Button shareButton0; //取消按钮

    private String text; //要分享的文字

    shareToApps(Context context, View view, String translated_text){
        //通过APP ID创建腾讯实例对象
        mContext = context;
        // The Tencent instance is created up front but used only by shareToQQ.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        //注册微信
        regToWeiXin();
        text = translated_text; //获取要分享的内容

        shareText1 = view.findViewById(R.id.shareText1);
        shareText2 = view.findViewById(R.id.shareText2);
        shareText3 = view.findViewById(R.id.shareText3);
        shareButton1 = view.findViewById(R.id.shareButton1);
        shareButton2 = view.findViewById(R.id.shareButton2);
        shareButton3 = view.findViewById(R.id.shareButton3);
        shareButton0 = view.findViewById(R.id.shareButton0);

        // The buttons are looked up in the passed view before the dialog wraps it, so the
        // listeners belong to what the dialog shows.
        dialog = new AlertDialog.Builder(mContext).setView(view).create();

        //添加监听器
        shareButton0.setOnClickListener(new ButtonListener());
        // Each button gets its own instance of the same listener class; onClick tells them apart
        // by view id.
        shareButton1.setOnClickListener(new ButtonListener());
        shareButton2.setOnClickListener(new ButtonListener());
        shareButton3.setOnClickListener(new ButtonListener());

        Window dialogWindow = dialog.getWindow(); //设置dialog的属性
        dialogWindow.setGravity(Gravity.BOTTOM); //设置dialog从底部出现
        // A transparent window background lets the view's own shape show at the bottom edge.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //背景透明
        dialogWindow.setWindowAnimations(R.style.DialogBottom); //设置动画
        dialog.show();
    }

    //注册微信APP
    public void regToWeiXin() {
        String appId = mContext.getString(R.string.we_chat_AppID); // 应用AppId
        weChatApi = WXAPIFactory.createWXAPI(mContext, appId, true); //创建微信API实例
        weChatApi.registerApp(appId); //向微信客户端程序注册该程序的微信id
    }

    //监听分享时的点击动作
    private class ButtonListener implements View.OnClickListener{
        public void onClick(View view) {
            // Ids other than these four buttons do nothing.
            switch (view.getId()) {
                case R.id.shareButton0:
                    dialog.dismiss(); //取消，关闭dialog
                    break;
                case R.id.shareButton1: //微信好友
                    // The installed check runs before any request is built; without the client
                    // nothing is sent.
                    if (!weChatApi.isWXAppInstalled()) {
                        Toast.makeText(mContext, R.string.install_WeChat, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://weixin.qq.com/"));
                        mContext.startActivity(intent);
                    } else shareUrlToWx(text, SendMessageToWX.Req.WXSceneSession);
                    break;
                case R.id.shareButton2: //微信朋友圈
                    if (!weChatApi.isWXAppInstalled()) {
                        Toast.makeText(mContext, R.string.install_WeChat, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://weixin.qq.com/"));
                        mContext.startActivity(intent);
                    } else shareTextToWx(text, SendMessageToWX.Req.WXSceneTimeline);
                    break;
                case R.id.shareButton3: //QQ
                    // QQ is detected by its package name through PackageManager, not through the
                    // SDK.
                    if (!isAppInstalled(mContext, "com.tencent.mobileqq")) {
                        Toast.makeText(mContext, R.string.install_QQ, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://im.qq.com/"));
                        mContext.startActivity(intent);
                    } else shareToQQ();
                    break;
            }
        }
    }

    //检测是否安装APP
    public boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Success means the package exists; NameNotFoundException is the only outcome read as
            // not installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //分享文字到微信
    public void shareTextToWx(String text, int scene) {
        // Null or empty text sends nothing and shows no message.
        if (text != null && text.length() != 0) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;

            //用WXTextObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(textObj);
            msg.description = text;

            //构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id, so two requests in
            // the same millisecond share an id.
            req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
            req.message = msg;
            req.scene = scene;

            //调用api接口,发送数据到微信
            try {
                weChatApi.sendReq(req);
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //分享网页链接到微信
    public void shareUrlToWx(String text, final int scene) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        // The card links to the app's own URL resource, and the translated text is placed in the
        // description after a fixed prefix.
        webpageObject.webpageUrl = mContext.getString(R.string.yuntrans_url);
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = mContext.getString(R.string.app_name);
        msg.description = mContext.getString(R.string.activity63) + text;

        Bitmap thumb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.yuntrans);
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the app icon's bytes
        // become the card thumbnail.
        thumb.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
        msg.thumbData = bmpStream.toByteArray(); //压缩图片至bytes

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = scene;
        req.userOpenId = mContext.getString(R.string.we_chat_AppID);

        try { //调用api接口,发送数据到微信
            // Only an exception thrown by sendReq produces the share_failed toast here.
            weChatApi.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    //QQ分享监听器
    class QQShareListener implements IUiListener {
        /**
         * Completion and cancel are silent; only onError tells the user.
         */
        @Override
        public void onComplete(Object response) {}

        @Override
        public void onError(UiError e) {
            Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded to the stored listener, which stays null if shareToQQ has not
        // run.
        Tencent.onActivityResultData(requestCode, resultCode, data, mQQShareListener);
        //QQ分享的请求码与结果码
        if (requestCode == 10100) {
            // For request 10100, handleResultData runs only for these three result codes, with the
            // same listener.
            if(resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, mQQShareListener);
            }
        }
    }

    //分享到QQ
    private void shareToQQ() {
        // A new listener is stored in the field so onActivityResult delivers to the one used for
        // this share.
        mQQShareListener = new QQShareListener();
        params = new Bundle();
        params.putInt("req_type", 1); //分享的类型
        params.putString("title", "云岭翻译"); //分享的主标题
        params.putString("summary", text); //分享的消息摘要
        params.putString("targetUrl", mContext.getString(R.string.yuntrans_url)); //点击后跳转的链接
        params.putString("appName", "云岭翻译"); //分享来源
        params.putString("cflag", "其它附加功能");

        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        mTencent.shareToQQ((Activity)mContext, params, mQQShareListener);
    }
}
