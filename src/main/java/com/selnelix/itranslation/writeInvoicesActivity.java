/*
 * Shows the orders that can be invoiced, lets the user tick some or all of them, and passes the
 * ticked total and ids on to sendInvoicesActivity. onCreate applies a saved locale and builds the
 * views. initDatas then starts getWriteInvoices on a background thread, and the orders it parses
 * are appended on the UI thread to mDatas, the list the adapter also reads. The per-row checkbox
 * listener and the select-all listener both edit mDatas, orderNum and totalMoney, and they
 * coordinate through singleItemClick. The next button builds its extras from the ticked rows, and
 * a 301 result for request 300 closes this screen.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class writeInvoicesActivity extends AppCompatActivity {
    private ImageButton back;
    private Button next;
    private LoadingView loading;
    private int orderNum; //订单数量
    /**
     * Sum of the ticked rows' prices as whole numbers, shown after a ¥ sign and kept in step with
     * orderNum by both checkbox listeners; next refuses to continue while it is 0.
     */
    private int totalMoney;
    private CheckBox selectAllBox;
    private ListView mListView;
    private writeInvoicesAdapter mAdapter;
    /**
     * Created in initDatas and shared by reference with mAdapter, so rows added or checked flags
     * changed here show after notifyDataSetChanged.
     */
    private ArrayList<writeInvoicesEntity> mDatas;
    private FileService fileService;
    private String invoices;
    private TextView sumOfMoney;
    private TextView sumOfOrder;
    private boolean singleItemClick;

    //国际化
    private Resources resources;
    /**
     * resources, metrics and config are assigned only in onCreate, when a saved language tag
     * exists.
     */
    private DisplayMetrics metrics;
    private Configuration config;


    /**
     * Overrides the adapter's logging-only myOnClick to flip the tapped row's entity and move the
     * count and total by that row's price; the checkbox is then redrawn from the entity, not left
     * as the tap set it.
     */
    private writeInvoicesAdapter.CheckBoxClickListener checkBoxClickListener = new writeInvoicesAdapter.CheckBoxClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            // Set before selectAllBox.setChecked(false) below so the select-all listener that fires knows
            // one row was unticked and does not clear every row. That listener resets the flag.
            singleItemClick = true;
            writeInvoicesEntity entity = mDatas.get(position);
            if (entity.getIsChecked()) {
                entity.setIsChecked(false);
                selectAllBox.setChecked(false);
                orderNum--;
                sumOfOrder.setText(orderNum + getString(R.string.write_invoice_orders));
                //price转int
                totalMoney -= ((Integer.valueOf(entity.getPrice().replace(getString(R.string.invoice_record1), "")))).intValue();
                sumOfMoney.setText("¥" + totalMoney);
            } else {
                entity.setIsChecked(true);
                // Scans from row 0 and stops at the first unticked row, so select-all is ticked
                // only when every row is ticked; with 3 rows where rows 0 and 1 are ticked,
                // tapping row 2 reaches i == 2 and ticks it.
                for (int i = 0; i < mDatas.size(); i++) {
                    if(mDatas.get(i).getIsChecked()){
                        if(i == mDatas.size() - 1){
                            selectAllBox.setChecked(true);
                            // Returning skips the increment below: setChecked(true) fires the
                            // select-all listener, which recounts orderNum and totalMoney over
                            // every row and notifies the adapter, so adding this row again would
                            // count it twice.
                            return;
                        }
                    }else {
                        break;
                    }
                }
                orderNum++;
                sumOfOrder.setText(orderNum + getString(R.string.write_invoice_orders));
                //price转int
                totalMoney += ((Integer.valueOf(entity.getPrice().replace(getString(R.string.invoice_record1), "")))).intValue();
                sumOfMoney.setText("¥" + totalMoney);
            }
            // The entity is the same object already in the list; notifyDataSetChanged makes
            // getView set each checkbox from its entity again.
            mDatas.set(position, entity);
            mAdapter.notifyDataSetChanged();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //国际化
        SharedPreferences preferences = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
        String language = preferences.getString("local","");

        // An empty value keeps the device locale; otherwise the tag is applied before
        // setContentView so the inflated layout and getString use the chosen language.
        if(language!=null && language.length()>0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(language));
            resources.updateConfiguration(config,metrics);
        }

        setContentView(R.layout.write_invoice_layout);
        // initUI must run first because initDatas writes to sumOfOrder and attaches the adapter to
        // mListView.
        initUI();
        initDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
               overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking select-all marks every row and rebuilds orderNum and totalMoney from
                // scratch rather than adjusting them, which is what the row listener's all-ticked
                // case relies on.
                if (isChecked && mDatas.size() > 0) {
                    totalMoney = 0;
                    for (int i = 0; i < mDatas.size(); i++) {
                        writeInvoicesEntity entity = mDatas.get(i);
                        entity.setIsChecked(true);
                        totalMoney += ((Integer.valueOf(entity.getPrice().replace( getString(R.string.invoice_record1), "")))).intValue();
                        mDatas.set(i, entity);
                    }
                    orderNum = mDatas.size();
                    sumOfOrder.setText(orderNum + getString(R.string.write_invoice_orders));
                    sumOfMoney.setText("¥" + totalMoney);
                } else if (!isChecked && mDatas.size() > 0 && !singleItemClick) {
                    for (int i = 0; i < mDatas.size(); i++) {
                        writeInvoicesEntity entity = mDatas.get(i);
                        entity.setIsChecked(false);
                        mDatas.set(i, entity);
                    }
                    //订单数量
                    orderNum = 0;
                    //总金额
                    totalMoney = 0;
                    //显示订单数量
                    sumOfOrder.setText(orderNum + getString(R.string.write_invoice_orders));
                    //显示总金额
                    sumOfMoney.setText("¥" + totalMoney);

                }
                mAdapter.notifyDataSetChanged();
                // Reset even when neither branch ran, so the flag covers only this one callback.
                singleItemClick = false;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A zero total means nothing is ticked, or only rows priced 0 are, and the user
                // gets a toast instead of the next screen.
                if(totalMoney==0){
                    Toast.makeText(writeInvoicesActivity.this, R.string.activity76,Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(writeInvoicesActivity.this, sendInvoicesActivity.class);
                    intent.putExtra("money", totalMoney);
                    // invoices: the ticked orders' ids joined by commas.
                    invoices = null;
                    for (writeInvoicesEntity entity : mDatas)
                        if (entity.getIsChecked()) invoices = (invoices == null ? "" : invoices + ",") + entity.getId().replace(getString(R.string.activity78), "");
                    intent.putExtra("invoices", invoices);

                    // Request code 300 is the one onActivityResult checks.
                    startActivityForResult(intent,300);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.do_not_move);
                }

            }
        });
    }

    /**
     * Looks up the views used by the listeners and initDatas; must run after setContentView.
     */
    public void initUI() {
        back = findViewById(R.id.write_invoice_back);
        next = findViewById(R.id.write_invoice__next);
        mListView = findViewById(R.id.write_invoice_listView);
        selectAllBox = findViewById(R.id.write_invoice_checkButton);
        sumOfMoney = findViewById(R.id.write_invoices_sumOfMoney);//总金额
        sumOfOrder = findViewById(R.id.write_invoices_sumOfOrder);//订单数量
    }

    public void initDatas() {
        orderNum = 0;
        totalMoney =0;
        sumOfOrder.setText(orderNum + getString(R.string.write_invoice_orders));
        // Shown before the fetch starts and dismissed by either the success runnable or the
        // failure runnable.
        loading = new LoadingView(this, R.style.CustomDialog);
        loading.show();
        // The fetch runs on a background thread; its orders are added on the UI thread to mDatas,
        // the same list handed to the adapter below.
        getWriteInvoices();
        // This runs before any runnable the fetch posts, because those reach the UI thread only
        // after onCreate has returned, so mDatas is never null there.
        mDatas = new ArrayList<>();
        mAdapter = new writeInvoicesAdapter(this, mDatas, checkBoxClickListener);
        mListView.setAdapter(mAdapter);
    }


    /*获取可开发票的订单记录*/
    public void getWriteInvoices() {
        // The saved cookie is read here on the UI thread and sent as the cookie header of a GET to
        // /api/getinvoice.
        fileService = new FileService(this);
        String cookie = fileService.getCookie();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                String yuntrans_url = getString(R.string.yuntrans_url)+"/api/getinvoice";

                SharedPreferences preferences = getSharedPreferences("yuntrans", Context.MODE_PRIVATE);
                // Defaults to true, so the domestic base URL is used unless the preference was
                // saved as false.
                boolean China_serve = preferences.getBoolean("China_serve",true);

                if(!China_serve){
                    yuntrans_url = getString(R.string.yuntrans_oversea_url)+"/api/getinvoice";
                }
                Request request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(yuntrans_url)
                        .build();
                // A failed fetch closes the loading dialog and says so.
                final Runnable failed = new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        Toast.makeText(writeInvoicesActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
                    }
                };
                try {
                    // execute blocks, which is why this runs off the UI thread; a server that
                    // stalls past the 10 second connect or read timeout ends in the catch block.
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String strResult = response.body().string();

                        JSONObject jsonObject = new JSONObject(strResult);
                        // the list is changed on the UI thread only, together with its notification
                        final List<writeInvoicesEntity> fetched = new ArrayList<>();
                        // Any return_code other than ERROR is taken as success with an orders
                        // array; each order's price, time and order_id get display prefixes that
                        // later code strips off again.
                        if (!jsonObject.get("return_code").equals("ERROR")) {
                            JSONArray orders = jsonObject.getJSONArray("orders");
                            for (int i = 0; i < orders.length(); i++) {
                                JSONObject order = (JSONObject) orders.get(i);
                                writeInvoicesEntity entity = new writeInvoicesEntity();
                                entity.setPrice(getString(R.string.invoice_record1) + order.get("price"));
                                entity.setIsChecked(false);
                                entity.setBuyingTime(getString(R.string.activity77)+order.get("time"));
                                entity.setId(getString(R.string.activity78)+order.get("order_id"));
                                fetched.add(entity);
                            }
                        } else {
                            // On ERROR the server's return_msg is shown and fetched stays empty;
                            // the runnable below still runs, so the loading dialog is dismissed in
                            // this case too.
                            final String message = jsonObject.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(writeInvoicesActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            /* UI 线程 */
                            @Override
                            public void run() {
                                mDatas.addAll(fetched);
                                mAdapter.notifyDataSetChanged();
                                loading.dismiss();
                            }
                        });
                    } else {
                        response.close();
                        runOnUiThread(failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network failures, a missing field and bad JSON all end here with the same
                    // dialog dismissal and network-error toast.
                    runOnUiThread(failed);
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 301 for this screen's request closes it, with the same slide-out
        // animation as the back button.
        if(requestCode == 300 && resultCode ==301){
            finish();
            overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
        }
    }

    //列表
    public static class writeInvoicesAdapter extends BaseAdapter {
        private static final String TAG = "writeInvoicesAdapter";
        private LayoutInflater mInflater;
        /**
         * The activity's own mDatas, not a copy, so getCount and getView read its current
         * contents.
         */
        private ArrayList<writeInvoicesEntity> data;
        private Context mContext;
        private CheckBoxClickListener checkBoxClickListener;

        public writeInvoicesAdapter(Context mContext, ArrayList<writeInvoicesEntity> data, CheckBoxClickListener checkBoxClickListener) {
            this.mContext = mContext;
            this.data = data;
            mInflater = LayoutInflater.from(this.mContext);
            this.checkBoxClickListener = checkBoxClickListener;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            writeInvoicesEntity entity = data.get(position);
            // The holder caches the row's child views so findViewById runs only when a row is
            // first inflated, not on each reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.write_invoice_eachlist, null);
                holder = new ViewHolder();
                holder.price = convertView.findViewById(R.id.write_invoice_price);
                holder.id = convertView.findViewById(R.id.write_invoice_id);
                holder.buyingTime = convertView.findViewById(R.id.write_invoice_buyingTime);
                holder.btn = convertView.findViewById(R.id.write_invoice_listCheckBtn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set from the entity on every bind so a recycled row does not keep the previous row's
            // tick.
            if (entity.getIsChecked()) {
                holder.btn.setChecked(true);
            } else {
                holder.btn.setChecked(false);
            }

            holder.price.setText(entity.getPrice());
            holder.id.setText(entity.getId());
            holder.buyingTime.setText(entity.getBuyingTime());
            // One listener instance serves every row; it tells rows apart by the tag set next.
            holder.btn.setOnClickListener(checkBoxClickListener);
            // The position is re-tagged on every bind because a recycled checkbox moves to other
            // positions. CheckBoxClickListener reads it back as an int.
            holder.btn.setTag(position);
            return convertView;
        }

        public class ViewHolder {
            public CheckBox btn;
            public TextView price;
            public TextView id;
            public TextView buyingTime;
        }

        /**
         * onClick turns the checkbox's Integer tag, set in getView, back into the row position;
         * myOnClick only logs unless overridden, as the activity does.
         */
        public static class CheckBoxClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                myOnClick((int) view.getTag(), view);
            }

            public void myOnClick(int position, View view) {
                Log.e("1212", "1212");
            }
        }
    }
}
