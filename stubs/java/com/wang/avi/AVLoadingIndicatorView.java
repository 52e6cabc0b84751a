// Small replacement for the AVLoadingIndicatorView library (com.wang.avi), written from the app's callers.
package com.wang.avi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A plain indeterminate spinner usable from layout XML; reads no custom attributes. */
public class AVLoadingIndicatorView extends ProgressBar {
    private volatile int target = VISIBLE;

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets VISIBLE; safe from any thread. */
    public void show() {
        apply(VISIBLE);
    }

    /** Sets GONE; safe from any thread. */
    public void hide() {
        apply(GONE);
    }

    // Off the main thread the change is posted; the posted run applies the latest requested state.
    private void apply(int visibility) {
        target = visibility;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setVisibility(visibility);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setVisibility(target);
                }
            });
        }
    }
}
