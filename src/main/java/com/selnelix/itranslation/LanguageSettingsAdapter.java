/*
 * Renders LanguageSettings rows into the layout given at construction: a flag image plus the
 * native and localized names.
 */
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
    /**
     * Kept here because ArrayAdapter offers no way to read back the row layout ID passed to it.
     */
    private int resourceId;
    public LanguageSettingsAdapter(Context context, int layoutResourceId,
                          List<LanguageSettings> objects){
        super(context,layoutResourceId,objects);
        resourceId=layoutResourceId;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageSettings item = getItem(position);
        // Inflates a fresh row on each call rather than reusing convertView, so no view state
        // carries over between positions.
        View view =  LayoutInflater.from(getContext()).inflate(resourceId,null);
        ImageView imageView=view.findViewById(R.id.language_settings_item_pic);
        TextView textView1=view.findViewById(R.id.language_settings_item_lan1);
        TextView textView2=view.findViewById(R.id.language_settings_item_lan2);

        imageView.setImageResource(item.getPicId());
        textView1.setText(item.getNativeName());
        textView2.setText(item.getLocalizedName());
        return view;
    }
}
