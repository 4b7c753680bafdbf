/*
 * Shows the saved invoice titles and lets the user add, edit or delete them, saving every change
 * through FileService. onCreate applies a saved locale and inflates the layout. initUI then looks
 * up the views, and initDatas loads the stored list into invoiceTitleAdapter, which holds the same
 * list object as the activity. Add and edit open invoiceEditActivity with request codes 133 and
 * 132. onActivityResult builds an invoicesEntity from the returned extras, appends it or replaces
 * an entry, and saves the whole list. Each row's icons report their position through view tags to
 * the activity's edit and delete listeners.
 */
package com.selnelix.itranslation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class invoiceTitleActivity extends AppCompatActivity {
    private ListView mListView;
    private Button addTitle;
    private ImageButton back;
    private invoiceTitleAdapter mAdapter;
    private FileService fileService;
    /**
     * Backing list, shared by reference with mAdapter; every add, replace or remove here must be
     * followed by notifyDataSetChanged for the rows to update.
     */
    private ArrayList<invoicesEntity> mDatas;
    private DisplayMetrics metrics;
    private Resources resources;
    private Configuration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty language tag stored under "local" overrides the resource locale, and an
        // empty value keeps the system locale. This has to run before setContentView so that the
        // layout inflates with that locale's strings.
        SharedPreferences spf=getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String local=spf.getString("local","");
        if(local!=null&&local.length()>  0)
        {
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            Locale locale=Locale.forLanguageTag(local);
            config.setLocale(locale);
            resources.updateConfiguration(config, metrics);
        }
        // initUI must run before initDatas and before the listener setup below, because both use
        // the views it looks up.
        setContentView(R.layout.invoice_title_layout);
        initUI();
        initDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
        addTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(invoiceTitleActivity.this, invoiceEditActivity.class);
                // Request code 133 marks an add; onActivityResult acts on it only together with
                // result code 134.
                startActivityForResult(intent, 133);
                overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
            }
        });

    }

    public void initUI() {
        back = findViewById(R.id.invoiceTitle_back);
        addTitle = findViewById(R.id.invoicesAdd_btn);
        mListView = findViewById(R.id.invoicesTitle_list);
    }

    public void initDatas() {
        fileService = new FileService(this);
        // The adapter receives this same list instance, so changes the listeners and
        // onActivityResult make to mDatas are what the adapter draws.
        mDatas = fileService.getInvoiceTitle();
        mAdapter = new invoiceTitleAdapter(this, mDatas, editClickListener,deleteClickListener);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Opens the editor filled in with the tapped entry. Its list index travels as "id" so the
     * result can replace that entry in place; for example, tapping the third row sends id 2 and
     * the result overwrites mDatas index 2.
     */
    private invoiceTitleAdapter.EditClickListener editClickListener = new invoiceTitleAdapter.EditClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            invoicesEntity entity = mDatas.get(position);
            Intent intent = new Intent(invoiceTitleActivity.this, invoiceEditActivity.class);
            intent.putExtra("title", entity.getTitle());
            intent.putExtra("taxNum", entity.getTaxNum());
            intent.putExtra("bank", entity.getBank());
            intent.putExtra("bankNum", entity.getBankNum());
            intent.putExtra("address", entity.getAddress());
            intent.putExtra("tel", entity.getTel());
            intent.putExtra("id", position);
            intent.putExtra("defaultSetting", entity.getDefaultSetting());
            // Request code 132 marks an edit of an existing entry.
            startActivityForResult(intent, 132);
            overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
        }
    };
    /**
     * Asks for confirmation before removing anything. Only the positive button changes data: it
     * removes the row, rewrites the stored list, then refreshes the view.
     */
    private invoiceTitleAdapter.DeleteClickListener deleteClickListener = new invoiceTitleAdapter.DeleteClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(invoiceTitleActivity.this);
            builder.setTitle(getString(R.string.activity1))
                    .setMessage(getString(R.string.activity23))
                    .setPositiveButton(getString(R.string.activity3), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //点击索引为position代表的item时，将其删除
                            mDatas.remove(position);
                            // Saving right after the removal keeps the stored list matching the
                            // list on screen.
                            fileService.saveInvoiceTitle(mDatas);
                            mAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(getString(R.string.activity4), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }

    };
    /**
     * Both branches rebuild an invoicesEntity from the editor's extras, so the editor must return
     * result code 134 with these keys. Any other request or result code leaves the list untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 133 && resultCode == 134) {//新增发票抬头
            invoicesEntity entity = new invoicesEntity();
            entity.setDefaultSetting(data.getBooleanExtra("defaultSetting", false));
            entity.setTitle(data.getStringExtra("title"));
            entity.setTaxNum(data.getStringExtra("taxNum"));
            entity.setBank(data.getStringExtra("bank"));
            entity.setBankNum(data.getStringExtra("bankNum"));
            entity.setTel(data.getStringExtra("tel"));
            entity.setAddress(data.getStringExtra("address"));
            // When the returned entry is the default, every existing entry is cleared first, so
            // the new entry ends up as the only default. For example, if row 0 was default and a
            // new default is added, row 0 loses its suffix.
            if (entity.getDefaultSetting()) {
                for (int i = 0; i < mDatas.size(); i++) {
                    invoicesEntity en = mDatas.get(i);
                    en.setDefaultSetting(false);
                    mDatas.set(i, en);
                }
            }
            // New titles go to the end of the list; then the view refreshes and the full list is
            // saved.
            mDatas.add(entity);
            mAdapter.notifyDataSetChanged();
            fileService.saveInvoiceTitle(mDatas);
        } else if (requestCode == 132 && resultCode == 134) {//修改原有
            invoicesEntity entity = new invoicesEntity();
            entity.setDefaultSetting(data.getBooleanExtra("defaultSetting", false));
            entity.setTitle(data.getStringExtra("title"));
            entity.setTaxNum(data.getStringExtra("taxNum"));
            entity.setBank(data.getStringExtra("bank"));
            entity.setBankNum(data.getStringExtra("bankNum"));
            entity.setTel(data.getStringExtra("tel"));
            entity.setAddress(data.getStringExtra("address"));
            if (entity.getDefaultSetting()) {
                for (int i = 0; i < mDatas.size(); i++) {
                    invoicesEntity en = mDatas.get(i);
                    en.setDefaultSetting(false);
                    mDatas.set(i, en);
                }
            }
            // This is the index sent as "id" when the edit began, and a missing extra falls back
            // to 0. The entry at that index is replaced rather than appended, so it keeps its
            // place in the list.
            int id = data.getIntExtra("id", 0);
            mDatas.set(id, entity);
            mAdapter.notifyDataSetChanged();
            fileService.saveInvoiceTitle(mDatas);
        }
    }

    /**
     * Binds each invoice title to a row with its name plus edit and delete icons. It keeps the
     * caller's list rather than a copy, so changes the activity makes appear after
     * notifyDataSetChanged.
     */
    public static class invoiceTitleAdapter extends BaseAdapter {
        private final static String TAG = "trafficMainAdapter";
        private LayoutInflater mInflater; // 加载器
        private List<invoicesEntity> data;
        private Context mContext;
        private EditClickListener editClickListener;
        private DeleteClickListener deleteClickListener;

        public invoiceTitleAdapter(Context context, List<invoicesEntity> data, EditClickListener editClickListener, DeleteClickListener deleteClickListener) {
            this.mContext = context;
            this.data = data;
            this.mInflater = LayoutInflater.from(context);
            this.editClickListener = editClickListener;
            this.deleteClickListener = deleteClickListener;
        }

        /**
         * Reads the row position that getView stored as the view's Integer tag and passes it to
         * myOnClick. myOnClick does nothing here; the activity overrides it.
         */
        public static class EditClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                myOnClick(position, v);
            }

            public void myOnClick(int position, View v) {

            }
        }

        /**
         * Same contract as EditClickListener; here it is attached to the delete icon.
         */
        public static class DeleteClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                myOnClick(position, v);
            }

            public void myOnClick(int position, View v) {

            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain list positions, so they shift whenever an earlier row is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            invoicesEntity entity = data.get(position);
            // A row is inflated only when no recycled view is offered. The ViewHolder stored as
            // the row's tag saves repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.invoices_title_list, null);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.invoiceTitleName);
                holder.editIcon = convertView.findViewById(R.id.invoiceTitleEdit);
                holder.deleteIcon = convertView.findViewById(R.id.invoiceTitleDel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The default entry gets the activity24 string appended and dark gray text, while the
            // others are gray. Both branches set the color because a recycled row may still carry
            // the other style.
            if (entity.getDefaultSetting()) {
                holder.title.setText(entity.getTitle() + mContext.getString(R.string.activity24));
                holder.title.setTextColor(Color.DKGRAY);
            } else {
                holder.title.setText(entity.getTitle());
                holder.title.setTextColor(Color.GRAY);
            }
                // Listeners and position tags are set on every bind, not only on inflation. A
                // recycled row now shows a different position, and a stale tag would edit or
                // delete the wrong entry.
                holder.editIcon.setOnClickListener(editClickListener);
                holder.editIcon.setTag(position); // 将position保存在tag里
                holder.deleteIcon.setOnClickListener(deleteClickListener);
                holder.deleteIcon.setTag(position);
            return convertView;
        }

        /**
         * Caches the three views of one row and is kept as the row view's tag.
         */
        public class ViewHolder {
            public TextView title;
            public ImageView editIcon;
            public ImageView deleteIcon;

            ViewHolder() {}
        }
    }
}
