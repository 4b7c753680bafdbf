// Stand-in for the region picker library's JDCityPicker (com.lljjcoder), which no registry serves; written from
// the app's callers. A dialog lists provinces, then the chosen province's cities, then its districts, from
// com/lljjcoder/region.json on the class path.
package com.lljjcoder.style.cityjd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * init must run before showCityPicker, whose list and dialog use the stored context. The stored
 * config is never read, unlike the library, whose show type sets how many levels appear. Each tap
 * swaps the adapter and title. A tap at the district level dismisses the dialog and reports beans
 * that carry names only. Missing or malformed region data throws a RuntimeException when the
 * picker opens.
 */
public class JDCityPicker {
    private Context context;
    private JDCityConfig config;
    private OnCityItemClickListener listener;

    public void init(Context context) {
        this.context = context;
    }

    public void setConfig(JDCityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void showCityPicker() {
        final JSONArray provinces = readRegions();
        final ListView list = new ListView(context);
        list.setTag("JDCityPicker");
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("请选择")
                .setView(list)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                if (listener != null) listener.onCancel();
            }
        });
        list.setAdapter(names(provinces));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            JSONArray level = provinces;
            JSONObject province, city;

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = level.optJSONObject(position);
                if (province == null) {
                    province = item;
                    level = item.optJSONArray("city");
                    dialog.setTitle(province.optString("name"));
                } else if (city == null) {
                    city = item;
                    level = item.optJSONArray("district");
                    dialog.setTitle(province.optString("name") + " " + city.optString("name"));
                } else {
                    dialog.dismiss();
                    if (listener != null) listener.onSelected(new ProvinceBean(province.optString("name")),
                            new CityBean(city.optString("name")), new DistrictBean(item.optString("name")));
                    return;
                }
                list.setAdapter(names(level));
            }
        });
        dialog.show();
    }

    private ArrayAdapter<String> names(JSONArray items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) names.add(items.optJSONObject(i).optString("name"));
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
    }

    private JSONArray readRegions() {
        try (InputStream in = JDCityPicker.class.getResourceAsStream("/com/lljjcoder/region.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8")).getJSONArray("provinces");
        } catch (Exception e) {
            throw new RuntimeException("region data unreadable", e);
        }
    }
}
