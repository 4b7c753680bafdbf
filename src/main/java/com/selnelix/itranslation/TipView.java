/*
 * Builds a pop-up menu as a full-size overlay added to a root ViewGroup. Builder collects the
 * anchor, items and listener, then create constructs the TipView and adds it over root at
 * MATCH_PARENT size. The overlay itself catches any touch outside the menu row, while each item's
 * click handler reports its title and index. Both paths end by removing the overlay from root, the
 * one piece of state they share.
 */
package com.selnelix.itranslation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small pop-up menu: a row of items centred on x with its top at y, laid over the whole root.
 * Clicking an item calls onItemClick(title, index) and closes the menu; touching elsewhere closes
 * it and calls dismiss().
 */
public class TipView extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(String name, int position);

        void dismiss();
    }

    private final ViewGroup root;
    private final OnItemClickListener listener;

    private TipView(Context context, ViewGroup root, int x, int y, List<TipItem> items, OnItemClickListener listener) {
        super(context);
        this.root = root;
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        // Padding is 10 dp in pixels, e.g. 20 px at density 2.
        int pad = (int) (10 * density);

        LinearLayout menu = new LinearLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0333333);
        background.setCornerRadius(6 * density);
        menu.setBackground(background);
        for (int i = 0; i < items.size(); i++) {
            final String title = items.get(i).getTitle();
            final int position = i;
            TextView item = new TextView(context);
            item.setText(title);
            item.setTextColor(Color.WHITE);
            item.setPadding(pad, pad, pad, pad);
            // title and position are copied into finals per item, so each handler reports its own
            // entry.
            item.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(title, position);
                close();
            });
            menu.addView(item);
        }
        addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Measuring with unspecified specs before layout gives the menu width needed for centring:
        // x 300 and width 200 put its left edge at 200, while x 50 with width 200 gives -50,
        // clamped to 0.
        menu.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        menu.setX(Math.max(0, x - menu.getMeasuredWidth() / 2));
        menu.setY(y);
    }

    private void close() {
        root.removeView(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN closes; returning true for every event keeps the gesture from reaching
        // views beneath. Item rows take their own clicks, so this sees only touches that no item
        // consumes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            close();
            if (listener != null) listener.dismiss();
        }
        return true;
    }

    public static class Builder {
        private final Context context;
        private final ViewGroup root;
        private final int x;
        private final int y;
        private final List<TipItem> items = new ArrayList<>();
        private OnItemClickListener listener;

        public Builder(Context context, ViewGroup root, int x, int y) {
            this.context = context;
            this.root = root;
            this.x = x;
            this.y = y;
        }

        public Builder addItem(TipItem item) {
            items.add(item);
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds the menu and shows it over root.
         */
        public TipView create() {
            // Rows are built once in the constructor, so items added after create do not appear.
            TipView tipView = new TipView(context, root, x, y, items, listener);
            root.addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return tipView;
        }
    }
}
