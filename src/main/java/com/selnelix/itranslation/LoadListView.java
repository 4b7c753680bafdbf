package com.selnelix.itranslation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows when the last row comes into view, and once on
 * its first layout while still empty. It does not ask again until setLoadComplete() is called.
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoading();
    }

    private OnLoadListener listener;
    private boolean isLoading = false;
    private boolean laidOut = false;

    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
    }

    public void setLoadComplete() {
        isLoading = false;
    }

    private void load() {
        if (isLoading || listener == null) return;
        isLoading = true;
        listener.onLoading();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            laidOut = true;
            if (getCount() == 0) load();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            load();
        }
    }
}
