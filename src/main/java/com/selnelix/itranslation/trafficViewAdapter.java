package com.selnelix.itranslation;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * One row per offer, with a button that reports its row through BuyClickListener.
 */
public class trafficViewAdapter extends BaseAdapter {

    private static final String TAG = "trafficViewAdapter";
    private BuyClickListener mListener;
    private List<trafficEntity> data;
    private Context mContext;
    private LayoutInflater mInflater;

    public trafficViewAdapter(Context ctx, List<trafficEntity> data, BuyClickListener clickListener) {
        this.mContext = ctx;
        this.data = data;
        this.mInflater = LayoutInflater.from(mContext);
        this.mListener = clickListener;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        trafficEntity entity = data.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.network_traffic, null);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.traffic_name);
            holder.price = convertView.findViewById(R.id.traffic_price);
            holder.buy = convertView.findViewById(R.id.buy);
            holder.dueTime = convertView.findViewById(R.id.traffic_dueTime);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(entity.getName());
        holder.price.setText(entity.getPrice());
        holder.dueTime.setText(entity.getDueTime());

        // The label is compared literally, so an entity must carry exactly "已领取" to get the gray,
        // unclickable button. A reused row gets the theme's button colour back otherwise.
        if(entity.getBuy().equals("已领取")){
            holder.buy.setClickable(false);
            holder.buy.setBackgroundColor(Color.GRAY);
        }
        else {
            holder.buy.setClickable(true);
            holder.buy.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            holder.buy.setOnClickListener(mListener);
        }

        holder.buy.setText(entity.getBuy());

        // BuyClickListener reads this tag to find the row. It must be an Integer, and it is reset
        // on every bind so recycled buttons report their current position.
        holder.buy.setTag(position);

        return convertView;
    }

    public class ViewHolder
    {
        public TextView name, price, dueTime;
        public Button buy;
    }


    /**
     * A single listener serves every row. The position comes from the button's tag, not from the
     * listener.
     */
    public abstract static class BuyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            // A view with no Integer tag fails here, with a ClassCastException or, for a null tag,
            // a NullPointerException on unboxing.
            onBuyClick((Integer) v.getTag(), v);
        }

        public abstract void onBuyClick(int position, View v);
    }
}
