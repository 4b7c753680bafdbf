package com.selnelix.itranslation.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands every touch event of the view to onMultiTouch and consumes it, so the view keeps
 * receiving the MOVE and UP events of the gesture.
 */
public abstract class OnMultiTouchListener implements View.OnTouchListener {

    public abstract void onMultiTouch(View v, MotionEvent event);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onMultiTouch(v, event);
        return true;
    }
}
