/*
 * Runs a chat-style translation screen: typed text or recognized speech passes a word check,
 * becomes a bubble, and is posted as JSON to a translation service, whose reply becomes a second
 * bubble with synthesized speech. Setup happens in two stages. onCreate applies the saved locale
 * and builds the views, then asks LanguageCode for the language table. Its callback fills
 * languageParams and posts a message whose handler runs subsequentOperation and initData, and only
 * then do the request queue, file service, recognizer client and adapter exist. Bubbles live in
 * the static allDatas history and the displayed mDataArrays list, and saveMsg writes a snapshot of
 * the history on a background thread.
 */
package com.selnelix.itranslation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.selnelix.itranslation.utils.OnMultiTouchListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click, list-item, pull-to-refresh, recognizer result and recording listener, and
 * as the language-table callback; each is registered with this activity itself.
 */
public class MainInterfaceActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener ,socketIOClient.ResultCallback, SwipeRefreshLayout.OnRefreshListener,LanguageCode.ResultsCallback,socketIOClient.RecordingCallback {
    /**
     * Older records for pull-to-refresh paging, read from the end backwards in pages of loadRows;
     * static, so it is shared by every instance of the activity and is cleared by the
     * clear-history menu entry.
     */
    public static List<ChatMsgEntity> historyDatas = new ArrayList<ChatMsgEntity>();
    /**
     * Full chat history that is persisted: every new bubble is appended, checkMsg trims it to
     * under 500 entries, and saveMsg writes a copy of it.
     */
    public static List<ChatMsgEntity> allDatas = new ArrayList<ChatMsgEntity>();
    /**
     * Bubble whose duration was last set by a prepared player; its duration is zeroed when another
     * bubble starts, so only the one playing shows a length.
     */
    private ChatMsgEntity lastEntity=null;                     //最后聊天气泡实体

    /**
     * Rows the adapter displays: the tail of allDatas at startup, new bubbles appended, and older
     * pages inserted at the front by mHandler.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    private ChatMsgViewAdapter mAdapter;

    private String[] msgArray = {"欢迎使用云岭翻译。"};
    private String sourceLang;
    private String targetLang;
    private String environmentLanguages;
    /**
     * True while the hold-to-talk button is shown instead of the text field; flipped only by
     * switch_input_mode.
     */
    private boolean btn_voice = false;
    /**
     * Created in initData, so no translation or speech request can be queued before the language
     * table has arrived.
     */
    private RequestQueue queue;

    // 文字转语音
    private String tts_gender;                   //语音合成性别
    /**
     * Single player shared by every bubble; each new playback stops and resets it first, and
     * onDestroy releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer=new MediaPlayer();
    /**
     * Cache file named "mediafile", overwritten by every playback, because the decoded audio is
     * played through a file descriptor.
     */
    private File mediaFile;

    // 多语言支持
    private Configuration config;
    private Resources resources;
    private DisplayMetrics metrics;
    private String currentLanguage;

    // 本地文件读写
    private FileService fileService;

    // UI
    private ImageButton menu, switch_btn, other_btn, exchange, about_us_btn;
    private Button speech_input, mBtnSend, source, target;
    private EditText message_input, mEditTextContent;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadListView mListView;
    /**
     * Marker appended to the language button labels; exchange strips it again with replace to get
     * back the languageParams key.
     */
    static String lanText = "▼";
    private DrawerLayout drawerLayout;
    private NavigationView nav_view;
    private TextView login_text;
    // pronounce == true 女声，false 男声
    private boolean pronounce, autoSpeak;

    // 录音对话框
    private AlertDialog mAudioDialog;
    private TextView mAudioNotify;
    private ImageView mVoiceState;
    /**
     * Set once the finger slides far enough up while recording; arResult discards recognized text
     * while it is true.
     */
    private boolean mCancelSend;

    // 语音识别客户端
    private socketIOClient asrClient;

    // 无感登录
    public static String userName;
    public static String userTel;
    private String realName;
    public static Boolean isEmail;
    public static String appKey;
    public static String cookie;
    /**
     * Page size for the history shown at startup and for each pull-to-refresh page.
     */
    private final int loadRows = 20;
    /**
     * Page number sent to mHandler by onRefresh; starts at 1 and grows by one per pull.
     */
    private int loadRowsCount = 1;
    private LanguageCode mLanguageCode;

    // 真实数据
    public static LinkedHashMap<String, String> languageParams;
    private Map<Integer, List<String>> mLanguagesMap;
    /**
     * Service URLs keyed by the names below; set in language_code_result before any request reads
     * them.
     */
    private Map<String, String> mUrlsMap;

    /**
     * Keys into mUrlsMap; the _Oversea variants further down replace them when the China_serve
     * preference is false.
     */
    private final String ASR_SERVICE_NAME = "ASR";
    private final String ASR_V2_SERVICE_NAME = "ASR_V2";
    private final String TTS_SERVICE_NAME = "TTS";
    private final String NMT_SERVICE_NAME = "NMT_MOBILE";

    private final String ASR_OVERSEA = "ASR_Oversea";
    private final String ASR_V2_OVERSEA = "ASR_V2_Oversea";
    private final String TTS_OVERSEA = "TTS_Oversea";
    private final String NMT_OVERSEA = "NMT_Oversea";

    /**
     * Message code through which the language-table callback hands control to the main-thread
     * handler.
     */
    final int MSG_REQUEST_PARAMS_FINISHED = 100;


    SensitiveWordChecker checker;


    private List<String> sensitiveWords;
    private List<String> negativeWords;

    /**
     * Speaks a bubble's text in its stored language and current voice choice, always with play
     * set; postGoogleTTS reuses the entity's cached audio when present instead of fetching it
     * again.
     */
    private ChatMsgViewAdapter.SpeakerClickListener speakerClickListener = new ChatMsgViewAdapter.SpeakerClickListener() {
        @Override
        public void onSpeakerClick(int position, View view) {         // 点击播放语音
            if(mDataArrays.get(position).getText().length()>=25) {
                mDataArrays.get(position).getVoiceStream();
            }
            get_TTS_result(
                    mDataArrays.get(position).getLan(),
                    mDataArrays.get(position).getText(),
                    pronounce, mDataArrays.get(position),true);
        }
    };
    /**
     * Opens a popup centered horizontally on the bubble and 150 pixels below its top, offering
     * three actions.
     */
    private ChatMsgViewAdapter.ContentLongClickListener contentLongClickListener = new ChatMsgViewAdapter.ContentLongClickListener() {
        @Override
        public void onContentLongClick(int position, View view) {
        final String str = mDataArrays.get(position).getText();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        new TipView.Builder(MainInterfaceActivity.this,
                (ViewGroup) view.getRootView(),
                location[0] + view.getWidth() / 2, location[1] + 150)
                .addItem(new TipItem(getString(R.string.activity50)))
                .addItem(new TipItem(getString(R.string.activity51)))
                .addItem(new TipItem(getString(R.string.activity52)))
                .setOnItemClickListener(new TipView.OnItemClickListener() {
                    @Override
                    public void onItemClick(String s, int p) {
                        // Item positions follow the addItem order above: 0 copies, 1 deletes, 2
                        // opens the enlarged text page.
                        if (p == 0) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                            cm.setText(str);
                        } else if (p == 1) {
                            // The entity is removed from allDatas by object before the index-based
                            // removal from mDataArrays, because position is only valid for the
                            // displayed list; the shortened history is then saved.
                            allDatas.remove(mDataArrays.get(position));
                            mDataArrays.remove(position);
                           saveMsg(allDatas);
                            mAdapter.notifyDataSetChanged();

                        } else if (p == 2) {
                            Intent intent1 = new Intent(MainInterfaceActivity.this, bigTextViewActivity.class);
                            String text = mDataArrays.get(position).getText();
                            intent1.putExtra("text", text);
                            // Uses request code 0x9002, whose results onActivityResult only acts
                            // on when the result code is 0x9003.
                            startActivityForResult(intent1, 0x9002);
                            overridePendingTransition(R.anim.fade_in, R.anim.do_not_move);
                        }
                    }

                    @Override
                    public void dismiss() { }
                }).create();           }
    };





    /**
     * True only when RECORD_AUDIO is currently granted; checked again on every touch of the talk
     * button.
     */
    public static boolean checkMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestMicrophonePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, requestCode);
    }

    /**
     * Informational dialog shown when the talk button is touched without the microphone
     * permission; its button only closes it.
     */
    private void microphoneDialog (){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.dialog_microphone);
        builder.setPositiveButton(R.string.dialog_known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Shown just before the system prompt when entering voice mode; microphoneDialog is shown when
     * the voice button is touched without permission.
     */
    private void microphoneFirstDialog (){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.prompt_to_open_microphone_permissions);
        builder.setPositiveButton(R.string.dialog_known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        SharedPreferences sp1 = getSharedPreferences("yuntrans", MODE_PRIVATE);
        SharedPreferences.Editor editor= sp1.edit();
        String local = sp1.getString("local", "") ;
        // On first launch "zh-CN" is stored. apply updates the in-memory preferences at once, so
        // getAppLanguageInfo below already reads zh-CN, while the locale block is skipped on this
        // run because local is still empty.
        if (local.equals("")){
           editor.putString("local", "zh-CN");
           editor.apply();
        }
        if (local != null && local.length() > 0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            // The stored value is a language tag such as "zh-CN" or "en", turned into a Locale.
            config.setLocale(Locale.forLanguageTag(local));
            resources.updateConfiguration(config, metrics);
        }

        setContentView(R.layout.translation_layout);

        // initLanguageParams only starts the request; everything that needs languageParams or
        // mUrlsMap waits for language_code_result.
        getAppLanguageInfo();
        initLanguageParams();
        initUI();
        initSensitiveWordCheck();


    }



    /**
     * Creates the recording dialog once and reuses it. The custom layout is placed on the window
     * after the first show, and its two views are looked up only then.
     */
    public void showAudioDialog() {
        if (mAudioDialog == null) {
            mAudioDialog = new AlertDialog.Builder(this).create();
            mAudioDialog.show();
            mAudioDialog.getWindow().setBackgroundDrawable(null);
            mAudioDialog.getWindow().setContentView(R.layout.audio_dialog);
            mAudioDialog.getWindow().setGravity(Gravity.CENTER);
            mAudioNotify = mAudioDialog.findViewById(R.id.audio_nofity);
            mVoiceState = mAudioDialog.findViewById(R.id.voice_state);
        } else {
            if (!mAudioDialog.isShowing()) {
                mAudioDialog.show();
            }
        }
        // Resetting the image also replaces a cancel icon left from an earlier slide-up and
        // restarts the frame animation.
        mVoiceState.setImageResource(R.drawable.message_audio);
        AnimationDrawable voiceAnimation = (AnimationDrawable) mVoiceState.getDrawable();
        voiceAnimation.start();
    }
    private void hideAudioDialog() {
        if (mAudioDialog != null && mAudioDialog.isShowing()) {
            mAudioDialog.dismiss();
        }
    }

    private void changeAudioDialogCancel(boolean cancel) {
        // Returns early when the state is unchanged, so the stream of move events does not restart
        // the animation on every event.
        if (mCancelSend == cancel)
            return;
        if (mAudioDialog != null && mAudioDialog.isShowing() && mAudioNotify != null) {
            if (cancel) {
                mVoiceState.setImageResource(R.drawable.message_voice_quit);
                mAudioNotify.setTextColor(Color.WHITE);
                mAudioNotify.setText(R.string.activity43);
            } else {
                mAudioNotify.setTextColor(Color.WHITE);
                mAudioNotify.setText(R.string.activity44);
                mVoiceState.setImageResource(R.drawable.message_audio);
                AnimationDrawable voiceAnimation = (AnimationDrawable) mVoiceState.getDrawable();
                voiceAnimation.start();
            }


        }
        // The flag is updated even when the dialog is not showing, so arResult still honors the
        // latest choice.
        mCancelSend = cancel;
    }


    /**
     * Looks up the views and sets the starting language pair; listeners are attached later, in
     * onStart and in subsequentOperation.
     */
    private void initUI(){
        swipeRefreshLayout = findViewById(R.id.chat_layout);

        menu = findViewById(R.id.menu);  //云岭logo, menu
        source = findViewById(R.id.source);  //原文语种
        target = findViewById(R.id.target);  //译文语种
        exchange = findViewById(R.id.exchange);  //翻转键
        // Only zh-CN and en get a starting pair, and these names must match languageParams keys in that
        // language.
        if (currentLanguage.equals("zh-CN")){
            sourceLang = "中文-简体";
            targetLang = "英语-美";
        }
        if (currentLanguage.equals("en")){
            sourceLang = "Chinese";
            targetLang = "English";
        }
        // A label is the languageParams key plus the marker; for app languages other than zh-CN
        // and en, sourceLang and targetLang are still null here.
        source.setText(sourceLang + lanText);
        target.setText(targetLang + lanText);

        switch_btn = findViewById(R.id.swich_button);  //语音按钮
        message_input = findViewById(R.id.message_input);  //文字输入框
        // Input stays left-to-right and left-aligned even when the app language is right-to-left.
        message_input.setTextDirection(View.TEXT_DIRECTION_LTR);
        message_input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        message_input.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

        speech_input = findViewById(R.id.speech_input);

        // Starts in text mode, matching btn_voice being false.
        speech_input.setVisibility(View.GONE);
        message_input.setVisibility(View.VISIBLE);

        mListView = findViewById(R.id.chat_listview);
        mBtnSend = findViewById(R.id.chat_btn_send);
        // Same view id as message_input, so both fields refer to one EditText.
        mEditTextContent = findViewById(R.id.message_input);

        other_btn = findViewById(R.id.other_btn);

        drawerLayout = findViewById(R.id.nav_layout);
        nav_view = findViewById(R.id.nav_view);
        login_text = nav_view.getHeaderView(0).findViewById(R.id.login_text);
        mListView.setOnItemClickListener(this);

        about_us_btn = findViewById(R.id.about_us);
        // Shown only in voice mode; switch_input_mode toggles it together with the input views.
        about_us_btn.setVisibility(View.GONE);


    }
    /**
     * Builds the word checker from two fixed lists; it is applied to typed text, recognized speech
     * and translation results before any of them becomes a bubble.
     */
    private void initSensitiveWordCheck (){

        sensitiveWords = Arrays.asList("习近平", "毛泽东", "刘少奇", "李先念", "杨尚昆", "江泽民", "胡锦涛");
        negativeWords = Arrays.asList("独裁者", "专制", "暴君", "腐败", "压迫者", "操控者", "失信", "冷漠",
                "权欲熏心","虚伪", "自负", "无能", "教条", "自恋", "冷酷", "权谋", "分裂");

        // How the two lists combine into a match is decided inside SensitiveWordChecker.
        checker = new SensitiveWordChecker(sensitiveWords, negativeWords);
    }

    @Override
    protected void onStart() {
        super.onStart();
        source.setOnClickListener(this);     // 选择原文语言点击事件
        target.setOnClickListener(this);     // 选择翻译语言点击事件
        exchange.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);   // 发送点击事件
        switch_btn.setOnClickListener(this);  // 切换语音点击事件
        speech_input.setOnClickListener(this);
        other_btn.setOnClickListener(this);
        menu.setOnClickListener(this);
        about_us_btn.setOnClickListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Receives the final recognizer text. Empty text, or the recognizer's error text, asks the
     * user to speak again; text that passes the checker becomes a source-side bubble and is sent
     * for translation using field 5 of both languages.
     */
    public void arResult(String finalResult) {

        if (mCancelSend) return; // the recording was cancelled by sliding up
        if (finalResult.equals("") || finalResult.equals("声音异常！！！")) {
            Toast.makeText(this, R.string.say_again_1, Toast.LENGTH_SHORT).show();

        } else {
            // 检查是否包含敏感词或负面词
            if (checker.containsSensitiveAndNegativeWords(finalResult)) {
                Toast.makeText(this, R.string.sensitive_content_blocked, Toast.LENGTH_SHORT).show();
            } else {
                set_chat_text(true, finalResult);
                runOnUiThread(new Runnable() {
                    public void run() {
                        getTranslationResult(languageParams.get(sourceLang).split("#")[5],
                                languageParams.get(targetLang).split("#")[5], finalResult);
                    }
                });
            }

        }

    }

    /**
     * Each missing storage permission shows its own explanation dialog and is collected, so two
     * dialogs can stack, then a single request is made with code 123. From Android 11 on, the
     * settings page for all-files access is opened when that access is missing.
     */
    private void initStoragePermission() {
        // 获取存储权限
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> mPermissionList = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MainInterfaceActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainInterfaceActivity.this);
                builder.setTitle(R.string.storage_permission_is_not_enabled);
                builder.setMessage(R.string.prompt_to_open_storage_permissions);
                builder.setPositiveButton(R.string.dialog_known, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }

        // The array is sized to the list so toArray fills it instead of allocating a new one.
        String[] mPermissions = new String[mPermissionList.size()];
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(MainInterfaceActivity.this, mPermissionList.toArray(mPermissions), 123);
        }

        // 获取管理所有文件的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 检查是否已经拥有管理所有文件的权限
            if (!Environment.isExternalStorageManager()) {
                // 显示一个消息框，告诉用户需要授予存储权限
                Toast.makeText(MainInterfaceActivity.this, R.string.prompt_to_open_storage_permissions, Toast.LENGTH_SHORT).show();
                // 启动一个Intent以打开应用的设置页面
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }


    @Override
    public void onClick(View view){
        switch(view.getId()){
            // 接受源文语种
            case R.id.source: {
                // The picker gets the whole languageParams map serialized to JSON and a flag
                // telling which side it serves.
                Intent choose_language = new Intent(this, ChooseLanguageActivity.class);
                choose_language.putExtra("source", true);
                choose_language.putExtra("language_list", com.alibaba.fastjson.JSONObject.toJSONString(languageParams));
                startActivityForResult(choose_language, 0x9002);
                overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
                break;
            }
            // 接受翻译语言
            case R.id.target: {
                Intent choose_language = new Intent(this, ChooseLanguageActivity.class);
                choose_language.putExtra("source", false);
                choose_language.putExtra("language_list", com.alibaba.fastjson.JSONObject.toJSONString(languageParams));
                startActivityForResult(choose_language, 0x9002);
                overridePendingTransition(R.anim.slide_in_top, R.anim.do_not_move);
                break;
            }
            case R.id.exchange:{
                // Keeps the old source label, marker included, for the swap below.
                String temp = source.getText().toString();
                // No swap happens while the source label is the auto-detect entry (translation code "auto").
                if (languageParams.get(temp.replace(lanText, "")).split("#")[5].equals("auto")){
                    Toast.makeText(MainInterfaceActivity.this, R.string.activity80, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With labels "中文-简体▼" and "英语-美▼", source becomes 英语-美 and target 中文-简体; only the
                // new source is checked by setLanguageAfterSwap.
                sourceLang = targetLang;
                targetLang = temp.replace(lanText, "");
                setLanguageAfterSwap(sourceLang);
                source.setText(sourceLang + lanText);
                target.setText(targetLang + lanText);

                break;
            }
            // 发送按钮点击事件
            case R.id.chat_btn_send: {
                send();
                break;
            }
            // 语音文字切换点击事件
            case R.id.swich_button:{
                // Permission is requested only when switching into voice mode; the mode switches
                // either way, and the talk button checks permission again on touch.
                if (!btn_voice && !checkMicrophonePermission(MainInterfaceActivity.this)){
                    microphoneFirstDialog();
                    requestMicrophonePermission(MainInterfaceActivity.this, 123);
                }
                switch_input_mode();
                break;
            }
            // 开启其他模式功能
            case R.id.about_us:
            case R.id.other_btn: {

                Intent intent2 = new Intent(this, introActivity.class);
                startActivityForResult(intent2, 0x9002);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);

                break;
            }
            // 云岭logo --> menu
            case R.id.menu:{
                // For ug, ur and fa the drawer opens from the right side, otherwise from the left.
                environmentLanguages = getResources().getConfiguration().locale.getLanguage();
                if (environmentLanguages.equals("ug") || environmentLanguages.equals("ur") || environmentLanguages.equals("fa")){
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            }
            default:
                break;
        }
    }



    /**
     * Checks a language that has just become the source after a swap: a "null" field 0 disables
     * and greys the talk button, and at most one toast about missing services or voices is shown.
     * Labels and fields are set by the caller.
     */
    public void setLanguageAfterSwap (String language){
        Log.d("TAG", "setLanguage: ++"+ language);

        String[] lanList = languageParams.get(language).split("#");

        if (lanList[0].equals("null")) {
            speech_input.setEnabled(false);
            speech_input.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            speech_input.setEnabled(true);
            speech_input.setTextColor(getResources().getColor(R.color.colorBlack));
        }

        // The branches are tried in order and only the first match shows: no recognition and no
        // voices, then no voices and no synthesis language, then only a female voice while male is
        // chosen, then only a male voice while female is chosen.
        if (lanList[0].equals("null") && lanList[1].equals("null") && lanList[2].equals("null")) {
            Toast.makeText(MainInterfaceActivity.this, R.string.activity47, Toast.LENGTH_SHORT).show();
        } else if (lanList[1].equals("null") && lanList[2].equals("null") && lanList[6].equals("null")) {
            Toast.makeText(MainInterfaceActivity.this, R.string.activity48, Toast.LENGTH_SHORT).show();
        } else if (lanList[0].equals("null") && !lanList[2].equals("null") && lanList[1].equals("null") && pronounce == false) {
            Toast.makeText(MainInterfaceActivity.this, R.string.tts_female, Toast.LENGTH_SHORT).show();
        } else if (lanList[0].equals("null") && !lanList[1].equals("null") && (lanList[2]).equals("null") && pronounce == true) {
            Toast.makeText(MainInterfaceActivity.this, R.string.tts_male, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Applies a picker choice to one side: the talk button's state follows field 0 only for the
     * source, the same ordered toast checks as after a swap are made, and then the label and
     * sourceLang or targetLang are set.
     */
    public void setLanguage(String language, boolean source_is) {
        String[] lanList = languageParams.get(language).split("#");
        if (source_is) {
            if (lanList[0].equals("null")) {
                speech_input.setEnabled(false);
                speech_input.setTextColor(getResources().getColor(R.color.colorGrey));
            } else {
                speech_input.setEnabled(true);
                speech_input.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        if (lanList[0].equals("null") && lanList[1].equals("null") && lanList[2].equals("null")) {
            Toast.makeText(MainInterfaceActivity.this, R.string.activity47, Toast.LENGTH_SHORT).show();
        } else if (lanList[1].equals("null") && lanList[2].equals("null") && lanList[6].equals("null")) {
            Toast.makeText(MainInterfaceActivity.this, R.string.activity48, Toast.LENGTH_SHORT).show();
        } else if (lanList[0].equals("null") && !lanList[2].equals("null") && lanList[1].equals("null") && pronounce == false) {
            Toast.makeText(MainInterfaceActivity.this, R.string.tts_female, Toast.LENGTH_SHORT).show();
        } else if (lanList[0].equals("null") && !lanList[1].equals("null") && (lanList[2]).equals("null") && pronounce == true) {
            Toast.makeText(MainInterfaceActivity.this, R.string.tts_male, Toast.LENGTH_SHORT).show();
        } else {
            Log.e("TAG", "setLanguage:test");
        }
        if (source_is) {
            source.setText(language + lanText);
            sourceLang = language;
        } else {
            target.setText(language + lanText);
            targetLang = language;
        }
    }



    // 获取子窗口返回参数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
        super.onActivityResult(requestCode, resultCode, datas);
        if (requestCode == 0x9002 && resultCode == 0x9003) {
            if (datas != null) {
                boolean source_is = datas.getBooleanExtra("source_is", false);
                setLanguage(datas.getStringExtra("lan"), source_is);
            }
        }
        else if (requestCode == 0 && resultCode == 1){
            pronounce = datas.getBooleanExtra("pronounce", false);
            // pronounce true means the female voice; tts_gender is the value later sent to the
            // speech service.
            tts_gender = pronounce ? "FEMALE" : "MALE";
            autoSpeak = datas.getBooleanExtra("autoSpeak", false);
            fileService.saveSettings(pronounce, autoSpeak);
        }
    }


    /**
     * Returns without a request when offline; isNetworkAvailable has already shown the notice.
     * Language keys are field 5 of the languageParams entries.
     */
    public void getTranslationResult(String sourceLangKey, String targetLangKey, String content) {
        // 检查网络连接
        if (!isNetworkAvailable( MainInterfaceActivity.this)) {
            return;
        }
        // Request body: source and target codes, the text, type "3" and model "llm".
        Map<String, String> tagList = new HashMap<>();
        tagList.put("src", sourceLangKey);
        tagList.put("tgt", targetLangKey);
        tagList.put("content", content);
        tagList.put("type", "3");
        tagList.put("model", "llm");

        String requestUrl = mUrlsMap.get(NMT_SERVICE_NAME);

        SharedPreferences sp = getSharedPreferences("yuntrans", MODE_PRIVATE);
        // China_serve defaults to true, so the domestic endpoint is used unless the preference was
        // set to false.
        boolean ChinaServe = sp.getBoolean("China_serve", true);

        if (!ChinaServe) {
            requestUrl = mUrlsMap.get(NMT_OVERSEA);
        }

        JSONObject body = new JSONObject(tagList);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success goes to getResult, which filters the text and adds the
                        // translation bubble.
                        getResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            Toast toast = Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT);
                            // Tries to enlarge the text of the toast's default view; if that view
                            // is absent or laid out differently, the cast or access throws and the
                            // catch shows the generic network message instead.
                            TextView tv = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
                            tv.setTextSize(18);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception e2) {
                            Toast.makeText(getApplicationContext(), R.string.network_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                //在这里设置需要的请求头
                String token = fileService.getCookie();
                if (!token.equals("")) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", token);
                    return headers;
                } else {
                    return super.getHeaders();
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    response.headers.put("HTTP.CONTENT_TYPE", "utf-8");
                    String jsonString = new String(response.data, "utf-8");
                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        queue.add(request);
    }

    /**
     * Turns the service reply into a target-side bubble, or opens the traffic page when the reply
     * says the quota is used up.
     */
    public void getResult(JSONObject jsonObject) {
        try {
            // Removes anything between angle brackets, non-greedily: "<b>hi</b> there" becomes "hi
            // there". A reply without "result" throws JSONException and nothing is shown.
            String result = jsonObject.getString("result").replaceAll("<.*?>", "");
            if (result.contains("套餐余量不足，")) {
                Toast.makeText(MainInterfaceActivity.this, R.string.activity49, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(MainInterfaceActivity.this, trafficMainActivity.class);
                // Uses request code 0, shared with the settings screen; onActivityResult acts on
                // it only when the result code is 1.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_in_left, R.anim.do_not_move);
            } else {
                // 检查是否包含敏感词或负面词
                if (checker.containsSensitiveAndNegativeWords(result)) {
                    Toast.makeText(this, R.string.sensitive_content_blocked, Toast.LENGTH_SHORT).show();
                }else {
                    set_chat_text(false, result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void initLanguageParams() {
        // Passes this activity as the result callback and "yuntrans" as the preference name;
        // get_language returns at once and the answer arrives in language_code_result.
        mLanguageCode = new LanguageCode(this, this,"yuntrans");  // 实例化获取下拉列表
        mLanguageCode.get_language();                                         // 获取下拉列表
    }

    @Override
    public void language_code_result(Map<Integer, List<String>> mLanguagesMap, Map<String, String> mUrlsMap, String result) {
        // Without the parameters (network failure, error reply) there is nothing to set up.
        if (!result.equals("OK")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainInterfaceActivity.this, R.string.network_check, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Only the zh-CN and en app languages fill this map. For any other value it stays empty
        // and every languageParams.get(...) returns null. LinkedHashMap keeps the received order for
        // the picker, and a repeated display name overwrites the earlier entry.
        languageParams = new LinkedHashMap<String, String>();

        // 中文环境下使用中文Text
        if (currentLanguage.equals("zh-CN")) {
            // Each table row is a list: index 0 is the Chinese display name and index 9 the
            // English one. Fields are reordered into the '#' string as list indices
            // 2,4,5,6,7,1,3,8, so a row [n0,c1,a2,t3,m4,f5,x6,y7,z8,e9] gives
            // "a2#m4#f5#x6#y7#c1#t3#z8".
            Set<Integer> keySet = mLanguagesMap.keySet();
            for (Integer item : keySet) {
                List<String> lanInfo = mLanguagesMap.get(item);
                // This local lanText shadows the static label marker inside the loop.
                String lanText = lanInfo.get(0);                // 1.中文：0；2.English：9
                String abbreviations = lanInfo.get(2) + "#" + lanInfo.get(4) + "#" + lanInfo.get(5) + "#" + lanInfo.get(6)
                        + "#" + lanInfo.get(7) + "#" + lanInfo.get(1) + "#" + lanInfo.get(3) + "#" + lanInfo.get(8);
                languageParams.put(lanText, abbreviations);
            }
        }

        // 英文环境下使用英文Text
        if (currentLanguage.equals("en")) {
            Set<Integer> keySet = mLanguagesMap.keySet();
            for (Integer item : keySet) {
                List<String> lanInfo = mLanguagesMap.get(item);
                String lanText = lanInfo.get(9);
                String abbreviations = lanInfo.get(2) + "#" + lanInfo.get(4) + "#" + lanInfo.get(5) + "#" + lanInfo.get(6)
                        + "#" + lanInfo.get(7) + "#" + lanInfo.get(1) + "#" + lanInfo.get(3) + "#" + lanInfo.get(8);
                languageParams.put(lanText, abbreviations);
            }
        }
        // Both maps are kept before the handler runs, because initData reads mUrlsMap.
        this.mLanguagesMap = mLanguagesMap;
        this.mUrlsMap = mUrlsMap;

        // The callback can come on another thread, so the rest of the setup is posted to handler,
        // which is bound to the main thread that created this activity's fields.
        Message msg = new Message();
        msg.what = MSG_REQUEST_PARAMS_FINISHED;
        handler.sendMessage(msg);
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_REQUEST_PARAMS_FINISHED:
                    subsequentOperation();
                    break;
            }
        }
    };


    /**
     * Second setup stage, after the language table: creates the queue and file service first,
     * because the welcome speech request at the end needs both, then the recognizer client,
     * account header, voice settings and the initial chat list.
     */
    private void initData(){
        queue = Volley.newRequestQueue(this);

        fileService = new FileService(this);
        cookie = fileService.getCookie();

        String ASR_Service = mUrlsMap.get(ASR_SERVICE_NAME);
        String ASR_V2_Service = mUrlsMap.get(ASR_V2_SERVICE_NAME);

        // 中国 TRUE 非中国 FALSE
        SharedPreferences sp = getSharedPreferences("yuntrans", MODE_PRIVATE);
        boolean ChinaServe = sp.getBoolean("China_serve", true);

        if (!ChinaServe) {
            ASR_Service = mUrlsMap.get(ASR_OVERSEA);
            ASR_V2_Service= mUrlsMap.get(ASR_V2_OVERSEA);
        }
        // The recognizer gets both recognition URLs and reports back through this activity;
        // recording-state callbacks are attached separately.
        asrClient = new socketIOClient(MainInterfaceActivity.this, ASR_Service, ASR_V2_Service);
        asrClient.setRecordingCallback(this);

        // Account fields come from the launching intent's extras.
        Bundle bundle = getIntent().getExtras();
        realName = bundle.getString("realName");
        appKey = bundle.getString("appKey");
        userName = bundle.getString("userName");
        isEmail = bundle.getBoolean("isEmail");
        if (realName.equals(1)) {

            login_text.setText(userName);
        }
        else if (realName.equals("未设置")){
            login_text.setText(userName + "，" + getString(R.string.dialog_not_setted));
        }
        else {
            login_text.setText(userName+"，"+realName);
        }

        // Voice choices saved by the settings screen; tts_gender is derived from pronounce as in
        // onActivityResult.
        autoSpeak = fileService.getSettings().get("autoSpeak");
        pronounce = fileService.getSettings().get("pronounce");
        Log.e("TAG", "initData: " + pronounce);
        if (pronounce) {tts_gender = "FEMALE";}
        else {tts_gender = "MALE";}

        ChatMsgEntity entity = new ChatMsgEntity();
        if (allDatas!=null) {
            int count = allDatas.size();
            // Shows the last loadRows entries of the history, or all of them when fewer: with 35
            // entries, indices 15 to 34. Durations are zeroed so no bubble shows a stale length.
            if (count>=loadRows) {
                for (int i = count - loadRows; i < count; i++) {
                    final ChatMsgEntity temp = allDatas.get(i);
                    temp.setDuration(0);
                    // Old welcome entries are skipped so only one is shown, but their audio is
                    // copied onto the new welcome, letting postGoogleTTS play it without a
                    // request; the old entries stay in allDatas and a new one is appended below.
                    if (!temp.getText().equals("欢迎使用云岭翻译")&&!temp.getText().equals("Welcome to Yuntrans")) {
                        mDataArrays.add(temp);
                    }else { // 欢迎语只保留一条，沿用其语音数据
                        entity.setVoiceStream(allDatas.get(i).getVoiceStream());
                    }
                }
            }

            else {
                for (int i = 0; i < count; i++) {
                    final ChatMsgEntity temp = allDatas.get(i);
                    temp.setDuration(0);
                    if (!temp.getText().equals("欢迎使用云岭翻译")&&!temp.getText().equals("Welcome to Yuntrans")) {
                        mDataArrays.add(temp);
                    }else { // 欢迎语只保留一条，沿用其语音数据
                        entity.setVoiceStream(allDatas.get(i).getVoiceStream());
                    }
                }
            }
        }

        // 欢迎使用云岭翻译
        entity.setName("");
        // A placeholder duration, replaced by the real length when playback is prepared.
        entity.setDuration(2000);
        // msgType true is the side used for translation results.
        entity.setMsgType(true);
        entity.setDate(getDate());
        if (currentLanguage.equals("zh-CN")){
            entity.setText("欢迎使用云岭翻译");
            // The language must be a languageParams key in the current app language, because
            // get_TTS_result looks it up.
            entity.setLan("中文-简体");
        }
        else {
            entity.setText("Welcome to Yuntrans");
            entity.setLan("English");
        }
        entity.setTTS(true);
        mDataArrays.add(entity);
        allDatas.add(entity);
        mAdapter = new ChatMsgViewAdapter(this, mDataArrays, speakerClickListener, contentLongClickListener);
        mListView.setAdapter(mAdapter);
        mListView.setSelection(mListView.getCount() - 1);
        if (currentLanguage.equals("zh-CN")){
            // Both branches pass the language of the welcome text, which in zh-CN is the default
            // source and in en the default target; the audio plays only when autoSpeak is on.
            get_TTS_result(sourceLang, "欢迎使用云岭翻译", pronounce, entity, autoSpeak);
        }
        else {
            get_TTS_result(targetLang, "Welcome to Yuntrans", pronounce, entity, autoSpeak);
        }
    }

    /**
     * Empty input is ignored; blocked input stays in the field, because set_chat_text is the step
     * that clears it.
     */
    private void send(){
        String text = mEditTextContent.getText().toString();   //文字输入后显示，即string--->message
        if (text.length() > 0) {
            // 检查是否包含敏感词或负面词
            if (checker.containsSensitiveAndNegativeWords(text)) {
                Toast.makeText(this, R.string.input_sensitive_content_blocked, Toast.LENGTH_SHORT).show();
            } else {
                set_chat_text(true, text);
                getTranslationResult(languageParams.get(sourceLang).split("#")[5],
                        languageParams.get(targetLang).split("#")[5],
                        text);
            }
        }
    }

    /**
     * Millisecond timestamp in the device locale, stored on each bubble.
     */
    private String getDate() {
        return  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Toggles between text and voice input; entering voice mode hides the soft keyboard and shows
     * the about button.
     */
    public void switch_input_mode() {

        if (btn_voice){
            speech_input.setVisibility(View.GONE);
            message_input.setVisibility(View.VISIBLE);
            mBtnSend.setVisibility(View.VISIBLE);
            btn_voice = false;
            switch_btn.setImageResource(R.drawable.speak1);
            about_us_btn.setVisibility(View.GONE);

        } else {
            speech_input.setVisibility(View.VISIBLE);
            message_input.setVisibility(View.GONE);
            mBtnSend.setVisibility(View.GONE);
            switch_btn.setImageResource(R.drawable.text1);
            btn_voice = true;
            hideInputMethod(MainInterfaceActivity.this, message_input);
            about_us_btn.setVisibility(View.VISIBLE);

       }
    }




    /**
     * true adds the user's text on the source side (msgType false); false adds a translation on
     * the target side (msgType true) and requests its speech. Speech is offered only when the
     * language's field 6 is not "null".
     */
    public void set_chat_text(boolean leftOrRight, String string) {
        Log.e("TAG", "set_chat_text: " + leftOrRight + ":" + string);
        ChatMsgEntity entity = new ChatMsgEntity();
        entity.setDate(getDate());
        if (leftOrRight) {
            entity.setName("");
            entity.setMsgType(false);
            entity.setLan(sourceLang);
            if (!languageParams.get(sourceLang).split("#")[6].equals("null"))
            {
                entity.setTTS(true);
            }

        } else {
            entity.setName("");
            entity.setMsgType(true);
            entity.setLan(targetLang);
            if (!languageParams.get(targetLang).split("#")[6].equals("null")) {
                entity.setTTS(true);
            }
        }
        Log.e("TAG", "set_chat_text: "+ entity.getTTS());
        // Newlines are removed from the stored text, while the speech request gets the original
        // string.
        entity.setText(string.replaceAll("\n",""));
        mDataArrays.add(entity);
        allDatas.add(entity);
        // requested once the entry is in the history, which the request saves
        if (!leftOrRight) get_TTS_result(entity.getLan(), string, pronounce, entity, autoSpeak);
        mAdapter.notifyDataSetChanged();
        // The input field is cleared for both kinds of bubble.
        mEditTextContent.setText("");
        mListView.setSelection(mListView.getCount() - 1);

    }
    // 自动隐藏软件盘
    public static Boolean hideInputMethod(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }
    /**
     * Returns true, meaning hide the keyboard, when the focused EditText gets a touch outside a
     * band from 200 pixels left of the field to the screen's right edge and from its top to its
     * bottom. Example: a field at x=300, y=1700 with height 120 keeps the keyboard for a touch at
     * (150, 1750) but hides it for one at y=1600.
     */
    public boolean isShouldHideInput(View v, MotionEvent ev) {
        if (v != null && (v instanceof EditText)) {

            WindowManager wm = this.getWindow().getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0] - 200;
            int top = leftTop[1];
            int bottom = top + v.getHeight();

            if (ev.getX() > left && ev.getX() < width && ev.getY() > top && ev.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, and the event is always passed on to the
        // normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                if (hideInputMethod(MainInterfaceActivity.this, v)) {
                    return super.dispatchTouchEvent(ev);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Toast.makeText(MainInterfaceActivity.this, "listview的item被点击了！，点击的位置是-->" + position, Toast.LENGTH_SHORT).show();
    }




    /**
     * Plays or fetches speech for one chat entry. Any current playback is stopped and the player
     * reset before the request; a language without synthesis only saves the history.
     */
    public void get_TTS_result(final String lan, final String text, Boolean pronounce, final ChatMsgEntity entity, boolean play) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        // While MainActivity.language_datas is null or empty, nothing happens at all, not even the
        // history save.
        if(MainActivity.language_datas==null||MainActivity.language_datas.isEmpty()) return;
        if (!languageParams.get(lan).split("#")[6].equals("null")) {
            String[] lanList = languageParams.get(lan).split("#");
            // Female voice requested: field 2 is used. If it is "null", the male voice from field
            // 1 is substituted and the gender becomes MALE; if both are "null", "null" is sent as
            // the voice.
            if (pronounce) {
                String gender;
                if(lanList[2].equals("null")) {
                    if(!lanList[1].equals("null")){
                        lanList[2] = lanList[1];
                    }

                    gender = "MALE";
                } else {
                    // Otherwise the gender comes from tts_gender, which initData and the settings
                    // result set from the chosen voice.
                    gender = tts_gender;
                }

                postGoogleTTS(lanList[6], lanList[2], gender, text, entity,play);
            } else {
                // Male voice requested: field 1 is used. If it is "null" and a female voice
                // exists, that one is used with FEMALE; if both are missing, MALE is sent with
                // "null".
                String gender;
                if(lanList[1].equals("null")){
                    if(!lanList[2].equals("null")){
                        lanList[1] = lanList[2];
                        gender = "FEMALE";
                    }
                    else { gender = "MALE";
                    }

                } else {
                    gender = tts_gender;
                }
                postGoogleTTS(lanList[6], lanList[1], gender, text, entity,play);
            }
            return;
        }

        else {
            // For a language without synthesis only a prepared listener is set and the history is
            // saved; the bubble's duration is zeroed.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (lastEntity != null) {
                        lastEntity.setDuration(0);
                    }
                    lastEntity = entity;
                    entity.setDuration(mp.getDuration());
                    //刷新聊天界面
                    mAdapter.notifyDataSetChanged();
                    mp.start();
                }
            });
            entity.setDuration(0);
            //更新到本地
            saveMsg(allDatas);
        }
    }
    /**
     * Shows the network toast on every false result, so callers only return; true requires an
     * active network that is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo net = cm.getActiveNetworkInfo();
            if (net != null && net.isConnected() && net.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        Toast.makeText(context, R.string.network_check, Toast.LENGTH_SHORT).show();
        return false;
    }
    /**
     * Writes a snapshot of the list on a new thread, so adds and removes on the live list during
     * the write do not affect it; failures are only printed.
     */
    public void saveMsg(final List<ChatMsgEntity> data) {
        if(data==null) return;
        final List<ChatMsgEntity> dataCopy = new ArrayList<>(data);
        Thread mThread = new Thread() {
            @Override
            public void run() {
                try {
                    fileService.saveMsgToRom(dataCopy,"yuntrans.dat");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
    }
    /**
     * Returns null when reading fails.
     */
    public List<ChatMsgEntity> getMsg(){
        try {
            return fileService.getMsgInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Plays speech for an entity, fetching and caching it when needed. Offline it returns before
     * touching the player; playback starts from the prepared listener set at the end, and checkMsg
     * then trims and saves the history.
     */
    public void postGoogleTTS(String lang, String sound, String gender, String text, ChatMsgEntity entity,boolean play) {
        if (!isNetworkAvailable(MainInterfaceActivity.this))  return;
        // Returning true marks the error as handled after the reset, so no completion callback
        // follows.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                return true;
            }
        });

        // Audio already cached on the entity is played without a request; otherwise the text is
        // posted with language, voice, gender and app key.
        if(entity.getVoiceStream()==null) {
            Map<String, String> mapPost = new HashMap<String, String>();
            mapPost.put("lang", lang);
            mapPost.put("sound", sound);
            mapPost.put("gender", gender);
            mapPost.put("appkey", appKey);
            mapPost.put("text", text);
            String mUrls =  mUrlsMap.get(TTS_SERVICE_NAME);

            SharedPreferences sp = getSharedPreferences("yuntrans", MODE_PRIVATE);
            boolean ChinaServe = sp.getBoolean("China_serve", true);

            if (!ChinaServe) {
                mUrls = mUrlsMap.get(TTS_OVERSEA);
            }

            JSONObject body = new JSONObject(mapPost);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, mUrls, body, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String result = response.getString("result");
                                if (result == null || result.isEmpty()) {
                                    return;
                                }

                                byte[] bytes;
                                try {
                                    // The "result" field holds Base64 audio; undecodable data
                                    // shows a toast and leaves the entity without audio.
                                    bytes = Base64.decode(result.getBytes(), Base64.DEFAULT);

                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MainInterfaceActivity.this, "语音数据解码失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Stored on the entity even when not played, so a later tap on the
                                // speaker needs no request.
                                entity.setVoiceStream(bytes);
                                if (play) {
                                    try {
                                        // The bytes go to the cache file and the player reads it
                                        // through a file descriptor; reset returns the player to
                                        // idle before the new source, and the stream can be closed
                                        // once setDataSource has returned.
                                        mediaFile = new File(getCacheDir(), "mediafile");
                                        FileOutputStream fos = new FileOutputStream(mediaFile);
                                        fos.write(bytes);
                                        fos.flush();
                                        fos.close();
                                        mediaPlayer.reset();
                                        FileInputStream fis = new FileInputStream(mediaFile);
                                        mediaPlayer.setDataSource(fis.getFD());
                                        mediaPlayer.prepareAsync();
                                        fis.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String errorMessage = "请求失败";
                            // The text names the error and, when the server answered, its status
                            // code.
                            if (error != null) {
                                errorMessage = error.toString();

                                if (error.networkResponse != null) {
                                    errorMessage += " Code:" + error.networkResponse.statusCode;
                                }
                            }

                            Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                    // 添加请求到请求队列
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                    1,
                    1.0f));
            queue.add(jsonObjectRequest);


        }
        else{
            if (play) {
                try {
                    mediaFile = new File(getCacheDir(), "mediafile");
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    fos.write(entity.getVoiceStream());
                    fos.flush();
                    fos.close();
                    mediaPlayer.reset();
                    FileInputStream fis = new FileInputStream(mediaFile);
                    mediaPlayer.setDataSource(fis.getFD());
                    mediaPlayer.prepareAsync();
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Set after prepareAsync, which is still safe because the prepared callback comes later on
        // this same main thread.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Zeroing the previous bubble's duration leaves only the bubble now playing with a
                // length shown.
                if (lastEntity != null) {
                    lastEntity.setDuration(0);
                }
                lastEntity = entity;
                entity.setDuration(mp.getDuration());
                //刷新聊天界面
                mAdapter.notifyDataSetChanged();
                mp.start();
            }
        });
        // Runs as soon as the request is queued, before its reply arrives.
        checkMsg();
    }
    /**
     * Drops the oldest entry from both lists while both hold 500 or more, then refreshes and
     * saves: with 503 in each, four are removed, leaving 499.
     */
    public void checkMsg(){
        while( allDatas.size()>=500 && mDataArrays.size()>=500){
            allDatas.remove(0);
            mDataArrays.remove(0);
        }
        mAdapter.notifyDataSetChanged();
        //更新到本地
        saveMsg(allDatas);
    }

    /**
     * Page loader created in subsequentOperation; onRefresh sends it page numbers.
     */
    private Handler mHandler;

    @Override
    public void onRefresh() {

        new Thread(new Runnable() {// 延迟一秒后加载更早的记录
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    mHandler.sendEmptyMessage(loadRowsCount);
                    loadRowsCount++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Runs on the main thread once the language table is ready: initData first, since the
     * listeners set below use asrClient, fileService and realName, then refresh paging,
     * hold-to-talk, the drawer menu and the delayed prompts.
     */
    private void subsequentOperation() {
        initData();

        swipeRefreshLayout.setColorSchemeColors(Color.DKGRAY); //改变刷新箭头的颜色~~~~
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setOnRefreshListener(this);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Page p covers history indices from size − p×20 − 20 up to size − p×20 − 1,
                // clipped at 0. With 50 entries, page 1 takes 29 down to 10 and page 2 takes 9
                // down to 0, while page 3 starts at −10 and adds nothing; the newest 20 are
                // skipped, since they are the ones shown at startup.
                int page = msg.what;
                int count = historyDatas.size() - page*loadRows;
                int beforeCount = count - loadRows;

                if (beforeCount>=0) {
                    try {
                        for (int i = count - 1; i >= beforeCount; i--) {
                        final ChatMsgEntity temp = historyDatas.get(i);
                        temp.setDuration(0);
                            if (!temp.getText().equals("欢迎使用云岭翻译")&&!temp.getText().equals("Welcome to Yuntrans")) {
                                // Walking downward and inserting each entry at the front keeps the
                                // inserted page in chronological order above the current rows.
                                mDataArrays.add(0, temp);
                            }
                        }
                    } catch (Exception E) {
                        E.getStackTrace();
                    }
                } else {
                    try {
                        for (int i = count - 1; i >= 0; i--) {
                            final ChatMsgEntity temp = historyDatas.get(i);
                            temp.setDuration(0);
                            if (!temp.getText().equals("欢迎使用云岭翻译")&&!temp.getText().equals("Welcome to Yuntrans")) {
                                mDataArrays.add(0, temp);
                            }
                        }
                    } catch (Exception E) {
                        E.getStackTrace();
                    }
                }
                // 数据处理完成后停止刷新动画
                swipeRefreshLayout.setRefreshing(false);
                mAdapter.notifyDataSetChanged();

            }
        };
        mListView.setOnLoadListener(new LoadListView.OnLoadListener() {
            @Override
            public void onLoading() {
                // Loading more at the bottom completes at once; new rows come only from
                // pull-to-refresh.
                mListView.setLoadComplete();
            }
        });
        // Hold-to-talk: pressing starts recording, sliding up more than 200 pixels arms the
        // cancel, and releasing either stops the recording or cancels it.
        speech_input.setOnTouchListener(new OnMultiTouchListener() {
            // startY 0 means not yet set: the first event of a gesture records it, and up and
            // cancel reset it.
            private float startY = 0;
            private int distance = 0;

            @Override
            public void onMultiTouch(View v, MotionEvent event) {
                if (!checkMicrophonePermission(MainInterfaceActivity.this)) {
                    microphoneDialog();
                    return;
                }

                int action = event.getAction();
                float pointY = event.getY();
                // The first pointer's y is used, so extra fingers do not move the reference point.
                if (event.getPointerCount() > 0) {
                    pointY = event.getY(0);
                }
                if (startY == 0) {
                    startY = pointY;
                }

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // 按下的时候首先初始化数据,并播放动画
                        isDialogShown = false;
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        // Stops any speech playing so the microphone does not record it.
                        mediaPlayer.reset();
                        showAudioDialog();
                        // Clears a cancel state left from an earlier gesture before recording
                        // starts.
                        changeAudioDialogCancel(false);
                        // Recording uses fields 0 and 7 of the current source language; recognized
                        // text comes back through arResult.
                        asrClient.startRecord(MainInterfaceActivity.this,
                                languageParams.get(sourceLang).split("#")[0],
                                languageParams.get(sourceLang).split("#")[7]);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        hideAudioDialog();
                        asrClient.stopRecord();
                        startY = 0;
                        distance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 手指相对按下位置的位移，上滑为负
                        distance = (int) (pointY - startY);
                        // Example: a press at y=900 moved to y=650 gives −250, below −200, so the
                        // dialog switches to the cancel message.
                        if (distance < -200) {
                            changeAudioDialogCancel(true);//是否取消发送
                        } else {
                            changeAudioDialogCancel(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // 上滑超过阈值时取消本次录音
                        if (distance < -200) {
                            hideAudioDialog();
                            asrClient.stopRecord();
                            // On cancel the recorder thread is also destroyed, and arResult drops
                            // any result because mCancelSend is set.
                            asrClient.destroyThread();
                        } else {
                            hideAudioDialog();
                            // The network check only shows a toast when offline; the recording is
                            // stopped either way.
                            isNetworkAvailable( MainInterfaceActivity.this);
                            asrClient.stopRecord();
                        }
                        startY = 0;
                        distance = 0;
                        break;
                    default:
                        break;
                }
            }
        });
        // Drawer entries open pages or dialogs; returning false leaves the item unselected.
        nav_view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.nav_0:{
                        // Shares request code 0 with settings; onActivityResult acts on it only
                        // for result code 1.
                        Intent intent1 = new Intent(MainInterfaceActivity.this, trafficMainActivity.class);
                        startActivityForResult(intent1, 0);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.do_not_move);
                        break;
                    }
                    case R.id.nav_1: {
                        Intent intent1 = new Intent(MainInterfaceActivity.this, settingActivity.class);
                        // The current choices are passed so the settings page starts from them;
                        // its answer returns through onActivityResult with request code 0.
                        intent1.putExtra("pronounce", pronounce);
                        intent1.putExtra("autoSpeak", autoSpeak);
                        startActivityForResult(intent1, 0);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.do_not_move);
                        break;
                    }

                    case R.id.nav_2: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainInterfaceActivity.this);
                        builder.setTitle(R.string.isSure)
                                .setMessage(R.string.sureNotice)
                                .setPositiveButton(R.string.activity3, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After confirmation the displayed list, history and
                                        // paging list are emptied and the history file is deleted,
                                        // so the welcome bubble goes too.
                                        mDataArrays.clear();
                                        allDatas.clear();
                                        historyDatas.clear();
                                        mAdapter.notifyDataSetChanged();
                                        fileService.deleteFile("yuntrans.dat");
                                        Toast.makeText(MainInterfaceActivity.this, R.string.activity36, Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton(R.string.activity4, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btnPositive.setTextColor(ContextCompat.getColor(MainInterfaceActivity.this, R.color.colorDark));
                        btnNegative.setTextColor(ContextCompat.getColor(MainInterfaceActivity.this, R.color.colorDark));
                        break;
                    }
                    case R.id.nav_3: {
                        //权限检测
                        initStoragePermission();
                        new checkAPK(MainInterfaceActivity.this, true);
                        break;
                    }
                    case R.id.nav_4: {
                        Intent intent1 = new Intent(MainInterfaceActivity.this, feedbackActivity.class);
                        startActivityForResult(intent1, 0x9002);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.do_not_move);
                        break;
                    }
                    case R.id.nav_5: {
                        // 点击事件监听器
                        Intent intent2 = new Intent(MainInterfaceActivity.this, introActivity.class);
                        startActivityForResult(intent2, 0x9002);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                        break;
                    }
                    case R.id.nav_6: {
                        //退出
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainInterfaceActivity.this);
                        builder1.setTitle(R.string.activity37)
                                .setMessage(R.string.activity38)
                                .setPositiveButton(R.string.activity3, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Local login files are removed first. The logout request
                                        // is queued on a fresh queue, and the activity opens the
                                        // login page and finishes without waiting for the reply.
                                        fileService.deleteFile("yuntrans.txt");
                                        fileService.deleteFile("cookie.txt");

                                        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
                                        String url = getString(R.string.yuntrans_url) + "/api/logout";

                                        SharedPreferences sp = getSharedPreferences("yuntrans", MODE_PRIVATE);
                                        boolean ChinaServe = sp.getBoolean("China_serve", true);
                                        if (!ChinaServe) {
                                            url = getString(R.string.yuntrans_oversea_url) + "/api/logout";
                                        }
                                        // The body is null and the stored cookie goes in a header,
                                        // taken from the static field.
                                        mJsonRequest requestPOST = new mJsonRequest(url, null,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {

                                                        try {
                                                            Toast.makeText(MainInterfaceActivity.this, R.string.activity40, Toast.LENGTH_SHORT).show();


                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            // the session has ended: its cookie is dropped, not written back
                                                            cookie = null;
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                    }
                                                }
                                        ) {
                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                //在这里设置需要的请求头
                                                String token = cookie; // cookie.txt is already deleted
                                                if (!token.equals("")) {
                                                    Map<String, String> headers = new HashMap<String, String>();
                                                    headers.put("Cookie", token);
                                                    return headers;
                                                } else {
                                                    return super.getHeaders();
                                                }
                                            }
                                        };
                                        queue.add(requestPOST);

                                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.activity4, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog dialog1 = builder1.create();
                        dialog1.show();
                        Button btnPositive1 = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button btnNegative1 = dialog1.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btnPositive1.setTextColor(ContextCompat.getColor(MainInterfaceActivity.this, R.color.colorDark));
                        btnNegative1.setTextColor(ContextCompat.getColor(MainInterfaceActivity.this, R.color.colorDark));
                        break;
                    }
                    case R.id.nav_7:{
                        Intent intent2 = new Intent(MainInterfaceActivity.this, invoiecesActivity.class);
                        startActivityForResult(intent2, 0x9002);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                        break;
                    }
                    case R.id.nav_8:{
                        Intent intent2 = new Intent(MainInterfaceActivity.this, LanguageSettingsActivity.class);
                        startActivityForResult(intent2, 0x9002);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                        break;
                    }
                    case R.id.complaint:{
                        Intent intent2 = new Intent(MainInterfaceActivity.this, complaintActivity.class);
                        startActivityForResult(intent2, 0x9002);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                        break;
                    }
                }
                // Returning false leaves the tapped entry unselected in the drawer.
                return false;
            }
        });

        // 登录框
        nav_view.getHeaderView(0).findViewById(R.id.nav_header_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a name already set, a confirmation comes before the user info dialog; with
                // the not-set marker it opens directly.
                if (!realName.equals("未设置")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainInterfaceActivity.this);
                    builder.setTitle(R.string.activity41)
                            .setMessage(R.string.activity42)
                            .setPositiveButton(R.string.activity3, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new showUserInfo(MainInterfaceActivity.this, fileService, userName, isEmail);
                                    
                                }
                            })
                            .setNegativeButton(R.string.activity4, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    new showUserInfo(MainInterfaceActivity.this, fileService, userName, isEmail);
                }
            }
        });

        // 打开侧边栏

        nav_view.getHeaderView(0).findViewById(R.id.nav_exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same side rule as the menu button: right-to-left app languages open the drawer
                // from the right.
                environmentLanguages = getResources().getConfiguration().locale.getLanguage();
                if (environmentLanguages.equals("ug") || environmentLanguages.equals("ur") || environmentLanguages.equals("fa")){
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });


        // Users without a name are prompted 2000 ms after setup.
        if (realName.equals("未设置")){
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    new showUserInfo(MainInterfaceActivity.this, fileService, userName, isEmail);
                }
            }, 2000);
        }
        // 延迟检查安装包版本
        // The update check runs 3 s after setup, passing false; the menu entry passes true.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                new checkAPK(MainInterfaceActivity.this, false);
            }
        }, 3000);
    }

    /**
     * Reads the app language from the "local" preference into currentLanguage, which initUI,
     * language_code_result and initData branch on.
     */
    public void getAppLanguageInfo() {
        SharedPreferences sp1 = getSharedPreferences("yuntrans", MODE_PRIVATE);
        currentLanguage = sp1.getString("local", ""); // 获取应用设置的语言
        Log.i("language", "setLanguage: " + currentLanguage);
    }

    /**
     * Releases the player and sets the field to null, then stops the recognizer thread when it was
     * created.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (asrClient != null) {
            asrClient.destroyThread();
        }
    }

    @Override
    public void onRecordingTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAudioDialog();
                Toast.makeText(MainInterfaceActivity.this, MainInterfaceActivity.this.getString(R.string.record_timeout), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Reset on every press of the talk button.
     */
    boolean isDialogShown = false;
    Handler handler_dialog=new Handler();
    Runnable longPressRunnable;

    @Override
    public void onConnectFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAudioDialog();
            }
        });
    }
}
