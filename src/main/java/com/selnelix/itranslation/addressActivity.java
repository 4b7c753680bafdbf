/*
 * Shows the saved postal addresses in a list, lets the user delete one after a confirmation
 * dialog, and opens addressEditActivity to add a new entry (request code 123) or edit an existing
 * one (request code 122). The activity and the adapter share one ArrayList. Every change is made
 * to mDatas, written back through FileService.saveAddress and redrawn with notifyDataSetChanged.
 * Each row icon carries its list position as a view tag, which the listener classes unpack into
 * myOnClick. Editor results come back through onActivityResult, which acts only on result code
 * 124.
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
import java.util.Locale;

public class addressActivity extends AppCompatActivity {
    private ImageButton back;
    private Button addTitle;
    private ListView mListView;
    private ArrayList<addressEntity> mDatas;
    private addressAdapter mAdapter;
    private FileService fileService;
    private Resources resources;
    private  Configuration config;
    private DisplayMetrics metrics;
    /**
     * Opens the editor prefilled with the tapped entry. The position goes out as the "id" extra
     * and comes back in the result, so onActivityResult can overwrite the same slot.
     */
    private addressAdapter.EditClickListener editClickListener= new addressAdapter.EditClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            addressEntity entity=mDatas.get(position);
            Intent addressEditIntent=new Intent(addressActivity.this,addressEditActivity.class);
            addressEditIntent.putExtra("address1",entity.getAddress1());
            addressEditIntent.putExtra("address2",entity.getAddress2());
            addressEditIntent.putExtra("name",entity.getName());
            addressEditIntent.putExtra("tel",entity.getTel());
            addressEditIntent.putExtra("id",position);
            addressEditIntent.putExtra("defaultSetting",entity.getDefaultSetting());
            startActivityForResult(addressEditIntent,122);
            overridePendingTransition(R.anim.slide_in_right,R.anim.do_not_move);
        }
    };
    /**
     * position is final so the dialog callback, which runs later, removes the row that was tapped.
     * The removal is saved before the list is redrawn, and the negative button only dismisses the
     * dialog.
     */
    private addressAdapter.DeleteClickListener deleteClickListener =new addressAdapter.DeleteClickListener() {
        @Override
        public void myOnClick(final int position, View v) {
            AlertDialog.Builder warning_builder=new AlertDialog.Builder(addressActivity.this);
            warning_builder.setTitle(R.string.activity1)
                    .setMessage(R.string.activity2)
                    .setPositiveButton(R.string.activity3, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mDatas.remove(position);
                            fileService.saveAddress(mDatas);
                            mAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton(R.string.activity4, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            warning_builder.create().show();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty "local" preference overrides the resource locale by language tag, for
        // example "en". This must run before setContentView, because inflation resolves strings
        // against the configuration in force at that moment.
        SharedPreferences settings=this.getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String language = settings.getString("local","");
        if (language!=null && language.length()>0) {
            resources=this.getResources();
            metrics=resources.getDisplayMetrics();
            config=resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(language));
            resources.updateConfiguration(config,metrics);
        }
        setContentView(R.layout.address_layout);
        // initUI must run first, since initDatas attaches the adapter to mListView.
        initUI();
        initDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult returns a cancel result, which onActivityResult
                // ignores.
                addressActivity.this.finish();
                addressActivity.this.overridePendingTransition(R.anim.do_not_move,R.anim.slide_out_left);
            }
        });
        addTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(addressActivity.this,addressEditActivity.class);
                // No extras are sent, so the editor opens empty in add mode.
                startActivityForResult(intent,123);
                overridePendingTransition(R.anim.slide_in_right,R.anim.do_not_move);

            }
        });
    }

    public void initUI() {
        back=findViewById(R.id.address_back);
        addTitle=findViewById(R.id.addressAdd_btn);
        mListView=findViewById(R.id.address_list);
    }

    public void initDatas() {
        fileService=new FileService(this);
        // mDatas and the adapter hold the same list object, so later add, set and remove calls on
        // mDatas are what the list shows once notifyDataSetChanged runs.
        mDatas=fileService.getAddress();
        mAdapter =new addressAdapter(this,mDatas, editClickListener, deleteClickListener);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add path. 124 is the result code the editor sets only after a save that passed its
        // checks.
        if (requestCode==123 && resultCode==124) {
            addressEntity entity=new addressEntity();
            entity.setAddress1(data.getStringExtra("address1"));
            entity.setAddress2(data.getStringExtra("address2"));
            entity.setName(data.getStringExtra("name"));
            entity.setTel(data.getStringExtra("tel"));
            entity.setDefaultSetting(data.getBooleanExtra("defaultSetting",false));
            // A new default first clears the flag on every existing entry, so the added entry is
            // the only one marked default.
            if (entity.getDefaultSetting()) {
                for (int i=0; i<mDatas.size(); i++) {
                    addressEntity addr= mDatas.get(i);
                    addr.setDefaultSetting(false);
                    mDatas.set(i,addr);
                }
            }
            mDatas.add(entity);
            mAdapter.notifyDataSetChanged();
            fileService.saveAddress(mDatas);
        }
        else if (requestCode==122 && resultCode==124) {
            addressEntity entity=new addressEntity();
            entity.setAddress1(data.getStringExtra("address1"));
            entity.setAddress2(data.getStringExtra("address2"));
            entity.setName(data.getStringExtra("name"));
            entity.setTel(data.getStringExtra("tel"));
            entity.setDefaultSetting(data.getBooleanExtra("defaultSetting",false));
            // The slot being edited is cleared too, then replaced by set(id, entity), so the
            // edited entry ends up as the only default.
            if (entity.getDefaultSetting()) {
                for (int i=0; i<mDatas.size(); i++) {
                    addressEntity addr= mDatas.get(i);
                    addr.setDefaultSetting(false);
                    mDatas.set(i,addr);
                }
            }
            // id is the list position sent by editClickListener and echoed back by the editor. The
            // default of 0 applies only if the extra is absent.
            int id=data.getIntExtra("id",0);
            mDatas.set(id,entity);
            mAdapter.notifyDataSetChanged();
            fileService.saveAddress(mDatas);
        }
    }

    /**
     * Binds each addressEntity to a row that shows address1 and address2 joined, with edit and
     * delete icons. It keeps the caller's list reference rather than a copy, so its count and
     * items follow the activity's changes.
     */
    public static class addressAdapter extends BaseAdapter {
        private static final String TAG = "addressAdapter";
        private ArrayList<addressEntity> data;
        private Context mContext;
        private LayoutInflater mInflater;
        private EditClickListener editClickListener;
        private DeleteClickListener deleteClickListener;

        public addressAdapter(Context context, ArrayList<addressEntity> mDatas,
                              EditClickListener editClickListener, DeleteClickListener deleteClickListener) {
            this.mContext = context;

            this.data = mDatas;
            this.mInflater = LayoutInflater.from(context);
            this.editClickListener = editClickListener;
            this.deleteClickListener = deleteClickListener;
        }
        /**
         * onClick reads the Integer tag that getView puts on the icon and passes it to myOnClick.
         * myOnClick does nothing here, and the activity overrides it in anonymous subclasses.
         */
        public static class EditClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                myOnClick((Integer) v.getTag(), v);
            }

            public void myOnClick(int position, View v) {
            }

        }
        public static class DeleteClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                myOnClick((Integer) v.getTag(), v);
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
            // Positions double as ids, so they shift when an entry is removed.
            return position;
        }

        public class ViewHolder {
            public TextView address;
            public ImageView editIcon;
            public ImageView deleteIcon;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            addressEntity entity=data.get(position);
            ViewHolder holder=null;
            // A row is inflated only when no recycled view is offered. The ViewHolder stored as
            // the row's tag avoids repeated findViewById calls on reuse.
            if (view==null) {
                view=mInflater.inflate(R.layout.address_list,null);
                holder=new addressAdapter.ViewHolder();
                holder.address=view
                        .findViewById(R.id.addressName);
                holder.editIcon=view.findViewById(R.id.address_edit);
                holder.deleteIcon=view.findViewById(R.id.address_del);
                view.setTag(holder);
            }
            else {
                holder =(addressAdapter.ViewHolder)view.getTag();
            }
            // Default entries get a fixed suffix and a darker gray than the others.
            if (entity.getDefaultSetting()) {
                holder.address.setText(entity.getAddress1()+entity.getAddress2()
                        +"（默认邮寄地址）");
                holder.address.setTextColor(Color.DKGRAY);
            }
            else {
                holder.address.setText(entity.getAddress1()+entity.getAddress2());
                holder.address.setTextColor(Color.GRAY);
            }

            // Listeners and position tags are set on every bind, not only on inflation, because a
            // recycled row may now show a different position. A stale tag would make edit or
            // delete act on the wrong entry.
            holder.editIcon.setOnClickListener(editClickListener);
            holder.editIcon.setTag(position);
            holder.deleteIcon.setOnClickListener(deleteClickListener);
            holder.deleteIcon.setTag(position);
            return view;
        }

    }
}
