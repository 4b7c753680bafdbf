/*
 * Shows a language picker with two lists: every language the caller passes in, and up to five
 * frequently used ones. The caller's JSON maps each language name to a #-separated feature string,
 * which supplies the rows and decides whether the asr and tts icons appear. The frequent list
 * comes from a #-joined string in shared preferences, and that string is cleared whenever the
 * saved interface language changes. Picking a row from either list moves that name to the front of
 * the saved frequent list. It then returns the name with the caller's source flag under result
 * code 0x9003 and closes the screen.
 */
package com.selnelix.itranslation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

public class ChooseLanguageActivity extends AppCompatActivity {
    // 用来表示现在的语言---------------------
    private String currentLanguage;
    private Resources resources;
    private DisplayMetrics metrics;
    private Configuration config;
    // -------------------------------------
    private LinkedHashMap<String, Object> asr_tts;
    Intent intent;
    ListView mlvAllLangList;
    ListView mlvFrequentLangList;
    private Button exit;
    private ArrayList<ListItem> mList;
    private ArrayList<ListItem> mFreqList;
    /**
     * Maps a slot index in the saved frequent list to its item, so the saved order is kept
     * whatever order the languages arrive in.
     */
    private LinkedHashMap<Integer, ListItem> mFreqMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //------------------------------------------------------
        // 取出当前的语言，来改变所有的显示语言
        SharedPreferences yuntrans = getSharedPreferences("yuntrans", MODE_PRIVATE);
        // 存一组键值对到SharedPreferences中
        SharedPreferences.Editor editor = yuntrans.edit();
        // The saved interface language tag. When it is not empty, it is applied to the resources
        // before setContentView so inflated text follows it.
        currentLanguage =yuntrans.getString("local", "");
        String local_language = yuntrans.getString("local_language", "");

        // 判断语言设置是否更改，更改后清空常用语言列表
        if (local_language.equals("")) {
            // On first run the current language becomes the baseline, and any saved frequent list
            // is kept.
            editor.putString("local_language", currentLanguage);
            editor.apply();
        }
        else if (!Objects.equals(currentLanguage, local_language)) {
            // A changed interface language clears the saved frequent list. Because apply updates
            // the in-memory values at once, the read just below already sees it as empty.
            editor.putString("local_language", currentLanguage);
            editor.putString("freq_lang_list", "");
            editor.apply();
        }

        // 读取SharedPreferences中频率前5的项目语言
        String freq_lang_list= yuntrans.getString("freq_lang_list", "");


        if (currentLanguage != null && currentLanguage.length() > 0) {
            // 获取相应的资源对象
            resources = getResources();
            // 获取设置对象
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            // Locale.forLanguageTag expects a tag such as en or zh-CN.
            config.setLocale(Locale.forLanguageTag(currentLanguage));
            // 更新配置
            resources.updateConfiguration(config,metrics);
        }

        setContentView(R.layout.choose_language);
        intent = getIntent();
        // 将获得的languagelist解析为对象
        String language_list= intent.getStringExtra("language_list");
        // Feature.OrderedField keeps the JSON key order, which sets the row order of the full list
        // and the fallback frequent list.
        asr_tts = JSON.parseObject(language_list, LinkedHashMap.class, Feature.OrderedField);
        // Not read here; it is passed back unchanged as source_is.
        boolean source = intent.getBooleanExtra("source", false);
        mlvAllLangList =  findViewById(R.id.listView3);
        exit= findViewById(R.id.choose_exit);

        Resources res = getResources();
        mList = new ArrayList<>();
        // --------------------------------
        mFreqList = new ArrayList<>();
        // 新建一个hashmap，用于接收数据
        mFreqMap = new LinkedHashMap<>();
        String[] freq_lang_names = new String[0];

        boolean has_saved_freq_list = true;      // 是否已有保存的常用语言列表
        if (freq_lang_list.length()>0) {
            // Example: en#fr# splits to en and fr, because split drops the trailing empty piece.
            freq_lang_names = freq_lang_list.split("#");
        }
        else {
            has_saved_freq_list = false;
        }
        // --------------------------------
        // 取出列表中的前五个放入频率表
        for (Object key:asr_tts.keySet()) {
            ListItem item = new ListItem();
            item.setTitle(key.toString());
            mList.add(item);
            // 添加到频率表中
            if (has_saved_freq_list && mFreqMap.size()<5) {
                // With a saved list, an item goes into the slot of its saved index. Example: saved
                // fr#en# with map order en, de, fr gives slots 1=en and 0=fr, so the frequent list
                // shows fr then en.
                if (Arrays.asList(freq_lang_names).contains(item.getTitle())) {
                    mFreqMap.put(Arrays.asList(freq_lang_names).indexOf(item.getTitle()), item);
                }
            }
            else if (!has_saved_freq_list && mFreqMap.size()<5) {
                // With no saved list, the first five languages in map order fill slots 0 to 4.
                mFreqMap.put(mFreqMap.size(), item);
            }
        }
        // Up to five slots. A saved name missing from the passed list leaves its index unfilled,
        // and that slot is skipped.
        for (int i =0;i<5;i++) {
            if (mFreqMap.get(i) != null) mFreqList.add(mFreqMap.get(i));
        }

        exit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The close button sets no result before finishing.
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);
            }
        });

        // Shared by both lists. Each row looks up its feature string by name in asr_tts, so every
        // title must be a key there.
        class MainListViewAdapter extends BaseAdapter {

            public ArrayList<ListItem> list ;

            MainListViewAdapter(ArrayList<ListItem> list){
                this.list = list ;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final ListItemView  listItemView;

                if (convertView == null) {

                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    convertView = inflater.inflate(R.layout.lang_listview, null);
                    listItemView = new ListItemView();

                    listItemView.asr =  convertView.findViewById(R.id.langImage1);
                    listItemView.tts =  convertView.findViewById(R.id.langImage2);
                    listItemView.textView =  convertView.findViewById(R.id.langTitle);

                    convertView.setTag(listItemView);


                } else {
                    listItemView = (ListItemView)convertView.getTag();
                }

                String name = list.get(position).title;

                listItemView.textView.setText(name );
                listItemView.textView.setTextColor(ContextCompat.getColor(ChooseLanguageActivity.this, R.color.colorDark));

                // A first field equal to null hides the asr icon.
                if (asr_tts.get(name).toString().split("#")[0].equals("null")) {
                    listItemView.asr.setImageDrawable(null);
                } else {
                    listItemView.asr.setImageResource(R.drawable.lang_list_asr);
                }

                // A seventh field equal to null hides the tts icon, so each feature string needs
                // at least seven #-separated fields, or this index throws.
                if (asr_tts.get(name).toString().split("#")[6].equals("null")) {
                    listItemView.tts.setImageDrawable(null);
                } else {
                    listItemView.tts.setImageResource(R.drawable.animation);
                }

                return convertView;
            }

        }

        final MainListViewAdapter allLangListAdapter = new MainListViewAdapter(mList);
        mlvAllLangList.setAdapter(allLangListAdapter);
        mlvAllLangList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                // The title comes from the adapter's own list, which is mList for this list.
                String name = allLangListAdapter.list.get(position).getTitle();
                updateFreqListSP(name);
                intent.putExtra("lan",name);
                intent.putExtra("source_is", source);
                // The incoming intent is reused to carry the lan and source_is extras back with
                // this result code.
                setResult(0x9003,intent);
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);

            }
        });
        // Sets the height so every row shows at once.
        setListViewHeightBasedOnChildren(mlvAllLangList, allLangListAdapter);
        // 常用语言列表
        mlvFrequentLangList =  findViewById(R.id.listView_frequent_lang);
        final MainListViewAdapter freqLangListAdapter = new MainListViewAdapter(mFreqList);
        mlvFrequentLangList.setAdapter(freqLangListAdapter);
        mlvFrequentLangList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> parent, View view, int position, long id){

                String name = freqLangListAdapter.list.get(position).getTitle();
                updateFreqListSP(name);
                intent.putExtra("lan",name);
                intent.putExtra("source_is", source);
                setResult(0x9003,intent);
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_top);

            }
        });
        setListViewHeightBasedOnChildren(mlvFrequentLangList, freqLangListAdapter);

    }

    // 根据所有子项计算ListView完整显示所需的高度
    public void setListViewHeightBasedOnChildren(ListView listView, BaseAdapter listAdapter) {
        if (listAdapter == null) {
            return;
        }

        // Each row is built and measured with an unspecified size, then the divider gaps (count
        // minus one) and the vertical padding are added. Example: three 100 px rows with 2 px
        // dividers and no padding give 300 + 4 = 304 px. With no rows, the divider term subtracts
        // one divider height.
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1))+ listView.getPaddingTop() +listView.getPaddingBottom();//listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Moves the picked name to the front of the five-slot list, most recent first. A name not
     * already in a full list replaces the last entry, so the size stays five.
     */
    private void updateFreqListSP(String name) {
        // 获取SharedPreferences的键值对数Ls
        SharedPreferences yuntrans = getSharedPreferences("yuntrans", MODE_PRIVATE);
        SharedPreferences.Editor editor = yuntrans.edit();
        // Starts from the frequent list as shown on screen, not from a fresh read of preferences.
        ArrayList<String> freqNames = new ArrayList<>();
        for (ListItem item: mFreqList) {
            freqNames.add(item.title);
        }

        // Example: from a, b, c, d, e, picking c gives c, a, b, d, e and picking f gives f, a, b,
        // c, d.
        if (freqNames.contains(name)) {
            freqNames.remove(name);
            freqNames.add(0, name);
        }
        else {
            if (freqNames.size() >= 5) freqNames.remove(freqNames.remove(freqNames.size()-1));
            freqNames.add(0,name);
        }
        StringBuffer sb = new StringBuffer();
        for (String li : freqNames) {
            // Each name gets a trailing #, such as f#a#, which the split in onCreate reads back.
            sb.append(li + "#");
        }
        editor.putString("freq_lang_list", sb.toString());
        editor.apply();
    }

    // 返回按钮
    public void finishself(View v) {
        finish();
        // Unlike the close button, this exit fades out instead of sliding.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    class ListItem {

        private Drawable image1;
        private Drawable image2;
        private String title;

        public Drawable getImage1() {
            return image1;
        }

        public void setImage1(Drawable image1) {
            this.image1 = image1;
        }

        public Drawable getImage2() {
            return image2;
        }

        public void setImage2(Drawable image2) {
            this.image2 = image2;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    class ListItemView{

        ImageView asr;
        ImageView tts;
        TextView textView;

    }
}
