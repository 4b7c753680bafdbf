/*
 * Shows the user's invoice records in a list fetched from the server. onCreate applies the saved
 * locale, inflates the layout and calls initDatas, which shows a loading dialog, starts the
 * background request and then binds an empty list to the adapter. The worker thread sends the
 * cookie stored by FileService to the show-invoice endpoint and builds entities into a private
 * list. The shared mDatas is touched only in a UI-thread runnable, which also notifies the adapter
 * and dismisses the dialog. Any network or parsing failure dismisses the dialog and shows a
 * network-error toast.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class InvoicesRecordActivity   extends AppCompatActivity {
    private ListView mListView;
    private ArrayList<writeInvoicesEntity> mDatas;
    private InvoicesRecordAdapter mAdapter;
    private ImageButton back;
    private LoadingView loading;
    private FileService fileService;
    private Resources resources;
    private Configuration config;
    private DisplayMetrics metrics;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty "local" tag, written by the language settings screen, overrides the resource
        // locale. It must be applied before setContentView so the inflated layout picks up
        // matching strings; an empty tag keeps the device locale.
        SharedPreferences sp = getSharedPreferences("yuntrans", MODE_PRIVATE);
        String locale = sp.getString("local", "");
        if (locale!=null&&locale.length()>0){
            resources = getResources();
            metrics = resources.getDisplayMetrics();
            config = resources.getConfiguration();
            config.setLocale(Locale.forLanguageTag(locale));
            resources.updateConfiguration(config,metrics);
        }

        setContentView(R.layout.invoice_record);
        initUI();
        initDatas();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_left);
            }
        });
    }

    public void initUI() {
        back = findViewById(R.id.invoice_record_back);
        mListView = findViewById(R.id.invoice_record__listView);
    }

    public void initDatas() {
        loading=new LoadingView(InvoicesRecordActivity.this, R.style.CustomDialog);
        //加载进度条布局
        loading.show();
        // The request starts before mDatas and mAdapter exist. This works because runOnUiThread,
        // called from the worker, posts to the UI thread, which cannot run that runnable until
        // onCreate has returned and both fields are set.
        getInvoicesRecord();
        mDatas = new ArrayList<>();
        mAdapter = new InvoicesRecordAdapter(this, mDatas);
        mListView.setAdapter(mAdapter);


    }

    public void getInvoicesRecord() {
        // Read here on the UI thread, before the worker starts; an empty string is sent if no
        // cookie was saved.
        fileService = new FileService(this);
        String cookie = fileService.getCookie();
        new Thread(new Runnable() {
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)//设置连接超时时间
                        .readTimeout(10, TimeUnit.SECONDS)//设置读取超时时间
                        .build();

                String url=getString(R.string.yuntrans_url)+"/api/showinvoice";
                // China_serve defaults to true, so the domestic base URL is used unless the
                // preference was explicitly set to false.
                if (!getSharedPreferences("yuntrans", MODE_PRIVATE).getBoolean("China_serve", true))
                    url = getString(R.string.yuntrans_oversea_url)+"/api/showinvoice";
                Request request;
                request = new Request.Builder()
                        .addHeader("cookie", cookie)
                        .get()
                        .url(url)
                        .build();

                // 获取失败：关闭进度框并提示
                final Runnable failed = new Runnable() {
                    public void run() {
                        loading.dismiss();
                        Toast.makeText(InvoicesRecordActivity.this, R.string.network_wrong, Toast.LENGTH_LONG).show();
                    }
                };
                Response response;
                try {
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        // A body that is not JSON, or a missing "return_code", throws
                        // JSONException here or just below, which reaches the catch and the failed
                        // runnable.
                        final JSONObject jsonObject = new JSONObject(result);
                        // the list is changed on the UI thread only, together with its notification
                        final List<writeInvoicesEntity> fetched = new ArrayList<>();

                        // For an ERROR reply, the server's message is toasted and fetched stays
                        // empty. The runnable below still runs, so the dialog is dismissed.
                        if (jsonObject.get("return_code").equals("ERROR")) {
                            String message = jsonObject.get("return_msg").toString();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(InvoicesRecordActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            JSONArray jsonArray= jsonObject.getJSONArray("invoices");
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject invoice= (JSONObject) jsonArray.get(i);
                                writeInvoicesEntity entity=new writeInvoicesEntity();
                                // Each shown field is a localized label followed by the raw JSON
                                // value, while status is shown as received with no label. Example:
                                // a price of 12 becomes the invoice_record1 text followed by "12".
                                entity.setPrice(getString(R.string.invoice_record1)+invoice.get("price"));
                                entity.setBuyingTime(getString(R.string.invoice_record3)+invoice.get("time"));
                                entity.setId(getString(R.string.invoice_record2)+invoice.get("invoice_id"));
                                entity.setType(getString(R.string.invoice_record7)+invoice.get("type2"));
                                entity.setStatus(invoice.get("status").toString());
                                fetched.add(entity);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // mDatas is the same ArrayList the adapter holds, so adding to it
                                // and notifying is what makes the rows appear.
                                mDatas.addAll(fetched);
                                mAdapter.notifyDataSetChanged();
                                loading.dismiss();
                            }
                        });
                    } else {
                        // Only this branch closes the response explicitly; in the success branch,
                        // body().string() reads the body to the end and closes it.
                        response.close();
                        runOnUiThread(failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(failed);
                }
            }
        }).start();
    }
    /**
     * Displays writeInvoicesEntity rows from a list it shares with its caller rather than copies.
     * Changes to that list show after notifyDataSetChanged.
     */
    public static class InvoicesRecordAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<writeInvoicesEntity> data;
        private LayoutInflater mInflater;

        public InvoicesRecordAdapter(Context context, ArrayList<writeInvoicesEntity> data) {
            this.mContext = context;
            this.data = data;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            // Positions double as IDs, so an ID no longer matches its entity once the list order
            // changes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            writeInvoicesEntity entity = data.get(position);
            // Recycled rows carry their ViewHolder in the view's tag, so findViewById runs only
            // when a new row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.invoice_record_eachlist, null);
                holder = new ViewHolder();
                holder.price = convertView.findViewById(R.id.invoice_record_price);
                holder.id = convertView.findViewById(R.id.invoice_record_id);
                holder.buyingTime = convertView.findViewById(R.id.invoice_record_buyingTime);
                holder.status = convertView.findViewById(R.id.invoice_record_status);
                holder.type=convertView.findViewById(R.id.invoice_record_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.price.setText(entity.getPrice());
            holder.id.setText(entity.getId());
            holder.buyingTime.setText(entity.getBuyingTime());
            holder.status.setText(entity.getStatus());
            holder.type.setText(entity.getType());
            return convertView;
        }

        public class ViewHolder {
            public TextView buyingTime;
            public TextView id;
            public TextView price;
            public TextView status;
            public TextView type;
        }
    }
}
