package com.selnelix.itranslation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LanguageSettingsAdapter extends ArrayAdapter<LanguageSettings> {
    private int resourceId;
    public LanguageSettingsAdapter(Context context, int textViewResourceId,
                          List<LanguageSettings> objects){
        super(context,textViewResourceId,objects);
        resourceId=textViewResourceId;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageSettings item = getItem(position);
        View view =  LayoutInflater.from(getContext()).inflate(resourceId,null);
        ImageView imageView=(ImageView)view.findViewById(R.id.language_settings_item_pic);
        TextView textView1=(TextView)view.findViewById(R.id.language_settings_item_lan1);
        TextView textView2=(TextView)view.findViewById(R.id.language_settings_item_lan2);

        imageView.setImageResource(item.getPicId());
        textView1.setText(item.getLan1());
        textView2.setText(item.getLan2());
        return view;
    }
}
