package com.selnelix.itranslation;

import android.app.Dialog;
import android.content.Context;

/**
 * A small progress dialog shown while a list is fetched (layout loading_view).
 */
public class LoadingView extends Dialog {

    public LoadingView(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.loading_view);
        setCanceledOnTouchOutside(false);
    }
}
