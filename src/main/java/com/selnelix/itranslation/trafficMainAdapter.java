/*
 * Binds each trafficEntity2 in a caller-owned list to a row of the network_traffic2 layout. Rows
 * are recycled: a new row is inflated only when no convertView is given, and its five TextViews
 * are cached in a ViewHolder stored as the view's tag, so later binds skip the lookups. The list
 * is only read here; its owner changes it and calls notifyDataSetChanged.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class trafficMainAdapter extends BaseAdapter {

    private static final String TAG = "trafficMainAdapter";

    private List<trafficEntity2> data;
    private Context mContext;
    private LayoutInflater mInflater;

    public trafficMainAdapter(Context ctx, List<trafficEntity2> data) {
        this.mContext = ctx;
        // Keeps the caller's list reference rather than a copy, so changes to that list appear
        // after notifyDataSetChanged.
        this.data = data;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        Log.i(TAG,"getCount");
        return data.size();
    }



    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;


        trafficEntity2 entity = data.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.network_traffic2, null);
            holder = new ViewHolder();
            holder.id = convertView.findViewById(R.id.traffic2_id);
            holder.type = convertView.findViewById(R.id.traffic2_type);
            holder.dueTime = convertView.findViewById(R.id.traffic2_dueTime);
            holder.status = convertView.findViewById(R.id.traffic2_status);
            holder.residue = convertView.findViewById(R.id.traffic2_residue);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The id view shows the entity's name, not getID(). Every field is set on each bind, so a
        // recycled row keeps nothing from its earlier item.
        holder.id.setText(entity.getName());
        holder.type.setText(entity.getType());
        holder.dueTime.setText(entity.getDueTime());
        holder.status.setText(entity.getStatus());
        holder.residue.setText(entity.getResidue());

        return convertView;
    }

    public class ViewHolder
    {
        public TextView id,type, dueTime, status, residue;
    }

}
